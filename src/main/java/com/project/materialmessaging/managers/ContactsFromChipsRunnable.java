/*
 * Collects a contact for each recipient chip on the manager's activity and hands the list to the
 * caller through manager.mHandler. run normalizes each chip's destination number and looks it up
 * synchronously in ContactsCache. It keeps one entry per chip in chip order, so repeated
 * recipients give repeated entries.
 */
package com.project.materialmessaging.managers;

import android.telephony.PhoneNumberUtils;
import android.util.Log;

import com.android.ex.chips.recipientchip.DrawableRecipientChip;
import com.project.materialmessaging.caches.ContactsCache;
import com.project.materialmessaging.listeners.GetContactsFromChips;

import java.util.ArrayList;

class ContactsFromChipsRunnable implements Runnable {

    final GetContactsFromChips getContactsFromChips;
    final ChipsManager manager;

    ContactsFromChipsRunnable(ChipsManager manager, GetContactsFromChips getContactsFromChips
    ) {
        this.manager = manager;
        this.getContactsFromChips = getContactsFromChips;
    }

    public void run() {
        ArrayList contacts = new ArrayList<>();
        DrawableRecipientChip[] destinations = this.manager.mActivity.mChips.getRecipients();
        for (DrawableRecipientChip chip : destinations) {
            final String destination = PhoneNumberUtils.normalizeNumber(chip.getEntry().getDestination());
            Log.d(ChipsManager.class.getSimpleName(), "Chip destination: " + destination);
            contacts.add(ContactsCache.sInstance.getSync(this.manager.mActivity, destination));

        }
        // Only the callback is posted; the lookups run on whatever thread executes this runnable,
        // and an empty chip list still delivers an empty list.
        this.manager.mHandler.post(new Runnable() {
            public void run() {
                ContactsFromChipsRunnable.this.getContactsFromChips.onContactsFetched(contacts);
            }
        });
    }
}
