package com.project.materialmessaging.listeners;

import java.util.ArrayList;

/**
 * Receives the contacts behind the recipient chips, one per chip in chip order.
 * ContactsFromChipsRunnable reports them through onContactsFetched, which hands them to
 * onContactsObtained.
 */
public interface GetContactsFromChips {
    void onContactsObtained(ArrayList contacts);

    default void onContactsFetched(ArrayList contacts) {
        onContactsObtained(contacts);
    }
}
