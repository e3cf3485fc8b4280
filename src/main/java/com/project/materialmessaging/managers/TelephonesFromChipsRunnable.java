/*
 * Gathers phone numbers for the recipient chips shown in the manager's activity and hands them to
 * a listener. Each chip destination is normalised and resolved synchronously through the contacts
 * cache, so run blocks on those lookups, and the finished list is then posted to the manager's
 * handler.
 */
package com.project.materialmessaging.managers;

import android.telephony.PhoneNumberUtils;
import android.util.Log;

import com.android.ex.chips.recipientchip.DrawableRecipientChip;
import com.project.materialmessaging.caches.ContactsCache;
import com.project.materialmessaging.listeners.GetTelephonesFromChips;

import java.util.ArrayList;

/**
 * Like the contact lookup, but it collects each chip's phone number from the contacts cache.
 */
class TelephonesFromChipsRunnable implements Runnable {
    final GetTelephonesFromChips getTelephonesFromChips;
    final ChipsManager manager;

    TelephonesFromChipsRunnable(ChipsManager manager, GetTelephonesFromChips getTelephonesFromChips
    ) {
        this.manager = manager;
        this.getTelephonesFromChips = getTelephonesFromChips;
    }

    public void run() {
        ArrayList toAddresses = new ArrayList<>();
        DrawableRecipientChip[] allChips = this.manager.mActivity.mChips.getRecipients();
        for (DrawableRecipientChip destination : allChips) {
            // normalizeNumber drops formatting such as spaces and dashes, so lookups use the bare
            // number.
            final String normalizedPhone = PhoneNumberUtils.normalizeNumber(destination.getEntry().getDestination());
            Log.d(ChipsManager.class.getSimpleName(), "Chip destination: " + normalizedPhone);
            // getNumber is called directly on the cached contact, and the list keeps chip order.
            toAddresses.add(ContactsCache.sInstance.getSync(this.manager.mActivity, normalizedPhone).getNumber());

        }
        // The listener gets the list only after the loop, on the handler's thread; with no chips
        // it receives an empty list.
        this.manager.mHandler.post(new Runnable() {
            public void run() {
                TelephonesFromChipsRunnable.this.getTelephonesFromChips.onTelephonesFetched(toAddresses);
            }
        });
    }
}
