package com.project.materialmessaging.mms.statics;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import java.util.Collections;
import java.util.Set;

/**
 * The SMS helpers the platform keeps hidden in its Telephony provider contract, written for the app
 * over the SMS/MMS provider: thread ids for recipients, adding a message to a box, moving a
 * message between boxes.
 */
public class Telephony {

    /**
     * Helpers over content://sms and content://mms-sms/threadID.
     */
    public static class Sms {

        private static final Uri THREAD_ID_CONTENT_URI = Uri.parse("content://mms-sms/threadID");

        /**
         * The id of the thread with exactly this recipient, created by the provider when new.
         */
        public static long getOrCreateThreadId(Context context, String recipient) {
            return getOrCreateThreadId(context, Collections.singleton(recipient));
        }

        /**
         * The id of the thread whose recipients are exactly these addresses, created by the
         * provider when new. Throws IllegalArgumentException when the provider gives no id.
         */
        public static long getOrCreateThreadId(Context context, Set<String> recipients) {
            Uri.Builder builder = THREAD_ID_CONTENT_URI.buildUpon();
            for (String recipient : recipients) {
                if (recipient == null) continue;
                String address = recipient.trim();
                if (address.length() > 0) builder.appendQueryParameter("recipient", address);
            }
            Cursor cursor = context.getContentResolver().query(builder.build(), new String[]{"_id"}, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        return cursor.getLong(0);
                    }
                } finally {
                    cursor.close();
                }
            }
            throw new IllegalArgumentException("Unable to find or allocate a thread ID.");
        }

        /**
         * Inserts a message into the box given by uri (e.g. the outbox). The status is set to
         * pending when a delivery report is asked for; a threadId of -1 lets the provider find the
         * thread from the address.
         */
        public static Uri addMessageToUri(ContentResolver resolver, Uri uri, String address, String body,
                                          String subject, Long date, boolean read, boolean deliveryReport,
                                          long threadId) {
            ContentValues values = new ContentValues(8);
            values.put(android.provider.Telephony.TextBasedSmsColumns.ADDRESS, address);
            if (date != null) {
                values.put(android.provider.Telephony.TextBasedSmsColumns.DATE, date);
            }
            values.put(android.provider.Telephony.TextBasedSmsColumns.READ, read ? 1 : 0);
            values.put(android.provider.Telephony.TextBasedSmsColumns.SUBJECT, subject);
            values.put(android.provider.Telephony.TextBasedSmsColumns.BODY, body);
            if (deliveryReport) {
                values.put(android.provider.Telephony.TextBasedSmsColumns.STATUS,
                        android.provider.Telephony.TextBasedSmsColumns.STATUS_PENDING);
            }
            if (threadId != -1L) {
                values.put(android.provider.Telephony.TextBasedSmsColumns.THREAD_ID, threadId);
            }
            return resolver.insert(uri, values);
        }

        /**
         * Moves the message to a box (type) and records the error code. Sent and outbox messages
         * become read, failed and queued ones unread. Returns whether one row was changed.
         */
        public static boolean moveMessageToFolder(Context context, Uri uri, int folder, int error) {
            if (uri == null || TextUtils.isEmpty(uri.toString())) {
                return false;
            }

            boolean markAsUnread = false;
            boolean markAsRead = false;
            switch (folder) {
                case android.provider.Telephony.TextBasedSmsColumns.MESSAGE_TYPE_INBOX:
                case android.provider.Telephony.TextBasedSmsColumns.MESSAGE_TYPE_DRAFT:
                    break;
                case android.provider.Telephony.TextBasedSmsColumns.MESSAGE_TYPE_OUTBOX:
                case android.provider.Telephony.TextBasedSmsColumns.MESSAGE_TYPE_SENT:
                    markAsRead = true;
                    break;
                case android.provider.Telephony.TextBasedSmsColumns.MESSAGE_TYPE_FAILED:
                case android.provider.Telephony.TextBasedSmsColumns.MESSAGE_TYPE_QUEUED:
                    markAsUnread = true;
                    break;
                default:
                    return false;
            }

            ContentValues values = new ContentValues(3);
            values.put(android.provider.Telephony.TextBasedSmsColumns.TYPE, folder);
            if (markAsUnread) {
                values.put(android.provider.Telephony.TextBasedSmsColumns.READ, 0);
            } else if (markAsRead) {
                values.put(android.provider.Telephony.TextBasedSmsColumns.READ, 1);
            }
            values.put(android.provider.Telephony.TextBasedSmsColumns.ERROR_CODE, error);

            return context.getContentResolver().update(uri, values, null, null) == 1;
        }
    }
}
