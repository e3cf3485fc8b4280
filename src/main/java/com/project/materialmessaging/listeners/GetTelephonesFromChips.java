package com.project.materialmessaging.listeners;

import android.text.TextUtils;

import java.util.ArrayList;

/**
 * Receives the numbers behind the recipient chips as one comma-separated string.
 * TelephonesFromChipsRunnable reports them as a list through onTelephonesFetched, which joins
 * them, e.g. [1, 2] gives "1,2".
 */
public interface GetTelephonesFromChips {
    void onTelephonesRetrieved(String telephones);

    default void onTelephonesFetched(ArrayList telephones) {
        onTelephonesRetrieved(TextUtils.join(",", telephones));
    }
}
