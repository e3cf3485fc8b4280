/*
 * Saves a draft for a new conversation by inserting an empty outbox SMS row whose subject carries
 * the draft marker string, then writing the draft payload to disk tied to that row's Uri. All
 * inputs (context, contacts, thread id, message, attachment, mime type, raw Uri) are read from the
 * owning SaveNewConversationDraftListener. The cached conversation for the thread is cleared and a
 * ScrollToTopOnCursorChange event is posted before the row is inserted.
 */
package com.project.materialmessaging.fragments;

import android.net.Uri;
import android.provider.Telephony;

import com.project.materialmessaging.R;
import com.project.materialmessaging.caches.ConversationsCache;
import com.project.materialmessaging.fragments.classes.ScrollToTopOnCursorChange;
import com.project.materialmessaging.utils.Preferences;

import de.greenrobot.event.EventBus;

class AddOutboxMessageRunnable implements Runnable {

    final SaveNewConversationDraftListener owner;

    AddOutboxMessageRunnable(SaveNewConversationDraftListener owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        try {
            String name = owner.fragment.getName(owner.contacts);

            ConversationsCache.sInstance.clear(owner.threadId);

            EventBus.getDefault().post(new ScrollToTopOnCursorChange());

            // The row has an empty body, the draft_type string as subject, the current time as
            // date, the read flag set and the delivery report flag from preferences; the returned
            // Uri goes to saveDraftPayloadToDisk so the saved payload refers to this row.
            Uri messageUri = com.project.materialmessaging.mms.statics.Telephony.Sms.addMessageToUri(
                    owner.context.getContentResolver(),
                    Telephony.Sms.Outbox.CONTENT_URI,
                    name,
                    "", // Body
                    owner.context.getString(R.string.draft_type), // Subject
                    System.currentTimeMillis(), // date
                    true, // Read
                    Preferences.sInstance.getDeliveryReports(), // Delivery report
                    owner.threadId);

            owner.fragment.saveDraftPayloadToDisk(owner.context,
                    owner.threadId,
                    owner.message,
                    owner.attachment,
                    owner.mimeType,
                    owner.rawUri,
                    true,
                    messageUri,
                    owner.contacts,
                    false);
        } catch (Exception e) {
            // Any failure, including a failed insert, is printed and swallowed; if the insert
            // throws, no payload is written.
            e.printStackTrace();
        }
    }
}
