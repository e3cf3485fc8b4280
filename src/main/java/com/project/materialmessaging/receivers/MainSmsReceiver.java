/*
 * Stores incoming SMS messages. onReceive only queues a MainSmsTask on the shared executor.
 * storeMessage takes a sender address and the PDUs of one message, joins multipart bodies, and
 * finds or creates the thread for that sender. It skips the insert when the thread's last item is
 * an inbox SMS with the same body; otherwise it writes the message to the inbox, refreshes the
 * widget and raises a message notification.
 */
package com.project.materialmessaging.receivers;

import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import com.project.materialmessaging.MmsWidgetProvider;
import com.project.materialmessaging.fragments.adapters.ThreadAdapterWithCallbacks;
import com.project.materialmessaging.managers.ExecutorManager;
import com.project.materialmessaging.managers.NotificationManager;
import com.google.android.mms.util_alt.SqliteWrapper;

import java.util.HashSet;

//Receives inbound SMS messages, stores them in the inbox and notifies the user
public class MainSmsReceiver extends BroadcastReceiver {

    /**
     * Returns true only when the last row of the thread query, using the adapter's projection, is
     * an SMS of inbox type whose body equals messageBody exactly. Any exception, including one
     * from a null cursor, is caught and the method returns false. An error therefore leads to
     * insertion rather than a dropped message.
     */
    private boolean checkIfIsDuplicate(Context context, String messageBody, long threadId) {
        Cursor cursor = null;
        try {
            Uri threadUri = ContentUris.withAppendedId(Telephony.Threads.CONTENT_URI, threadId);
            cursor = context.getContentResolver().query(threadUri, ThreadAdapterWithCallbacks.PROJECTION, null, null, null);
            // Only the last row is compared, so a repeat of an older message that is not the
            // newest in the thread is still stored.
            if (cursor.moveToLast()) {
                String type = cursor.getString(cursor.getColumnIndex("transport_type"));
                if (type.equals("sms")) {
                    String body = cursor.getString(cursor.getColumnIndex(Telephony.TextBasedSmsColumns.BODY));
                    int msgType = cursor.getInt(cursor.getColumnIndex(Telephony.TextBasedSmsColumns.TYPE));

                    if (msgType == Telephony.TextBasedSmsColumns.MESSAGE_TYPE_INBOX) {
                        if (body.equals(messageBody)) {
                            return true;
                        }
                    }
                }
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return false;
    }

    /**
     * Fills every column except the body and thread id, and takes them from the given PDU only.
     * DATE is the local receive time, while DATE_SENT is the timestamp carried in the PDU. READ
     * and SEEN start at 0, so the message shows as new.
     */
    private ContentValues extractContentValues(SmsMessage sms) {
        // Build the content values for the message.
        ContentValues values = new ContentValues();

        values.put(Telephony.TextBasedSmsColumns.ADDRESS, sms.getDisplayOriginatingAddress());

        values.put(Telephony.TextBasedSmsColumns.DATE, System.currentTimeMillis());
        values.put(Telephony.TextBasedSmsColumns.DATE_SENT, sms.getTimestampMillis());
        values.put(Telephony.TextBasedSmsColumns.PROTOCOL, sms.getProtocolIdentifier());
        values.put(Telephony.TextBasedSmsColumns.READ, 0);
        values.put(Telephony.TextBasedSmsColumns.SEEN, 0);
        // The SUBJECT column is written only for a non-empty pseudo-subject; otherwise it is left
        // out of the values.
        if (sms.getPseudoSubject().length() > 0) {
            values.put(Telephony.TextBasedSmsColumns.SUBJECT, sms.getPseudoSubject());
        }
        values.put(Telephony.TextBasedSmsColumns.REPLY_PATH_PRESENT, sms.isReplyPathPresent() ? 1 : 0);
        values.put(Telephony.TextBasedSmsColumns.SERVICE_CENTER, sms.getServiceCenterAddress());

        return values;
    }

    private String replaceFormFeeds(String s) {
        // Convert formfeeds to newlines.
        return s == null ? "" : s.replace('\f', '\n');
    }

    /**
     * msgs must hold at least one PDU, since msgs[0] is read unconditionally and supplies all
     * metadata columns.
     */
    final void storeMessage(final Context context, String messageAddress, SmsMessage[] msgs) {
        SmsMessage sms = msgs[0];
        // copy the message to the db
        ContentValues values = extractContentValues(sms);
        int pduCount = msgs.length;

        String messageBody;
        if (pduCount == 1) {
            // There is only one part, so grab the body directly.
            messageBody = replaceFormFeeds(sms.getDisplayMessageBody());
            values.put(Telephony.TextBasedSmsColumns.BODY, messageBody);
        } else {
            // Build up the body from the parts.
            StringBuilder body = new StringBuilder();
            // Parts are appended in array order and null bodies are skipped. For example, parts
            // "Hel", null and "lo" give "Hello", and form feeds are converted only after joining.
            for (int i = 0; i < pduCount; i++) {
                sms = msgs[i];
                if (sms.getDisplayMessageBody() != null) {
                    body.append(sms.getDisplayMessageBody());
                }
            }
            messageBody = replaceFormFeeds(body.toString());
            values.put(Telephony.TextBasedSmsColumns.BODY, messageBody);
        }

        // The thread is resolved through the app's own Telephony helper, keyed on messageAddress,
        // so every message from one address lands in the same thread.
        long threadId = com.project.materialmessaging.mms.statics.Telephony.Sms.getOrCreateThreadId(context, messageAddress);

        if (!checkIfIsDuplicate(context, messageBody, threadId)) {
            // DATE is set again at insert time, replacing the earlier value with the current
            // clock.
            values.put(Telephony.TextBasedSmsColumns.DATE, System.currentTimeMillis());
            values.put(Telephony.TextBasedSmsColumns.THREAD_ID, threadId);

            SqliteWrapper.insert(context, context.getContentResolver(), Telephony.Sms.Inbox.CONTENT_URI, values);

            MmsWidgetProvider.notifyDatasetChanged(context);

            // The notification takes a set of addresses, and here it holds only the sender.
            HashSet<String> set = new HashSet<>();
            set.add(messageAddress);
            NotificationManager.sInstance.sendMessageNotification(threadId, set, messageBody, null);
        }
    }

    public void onReceive(final Context context, final Intent intent) {
        ExecutorManager.mExecutor.execute(new MainSmsTask(this, intent, context));
    }
}
