package com.project.materialmessaging.receivers;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Telephony;
import android.telephony.SmsMessage;
import android.text.TextUtils;
import android.util.Log;

import com.project.materialmessaging.MmsWidgetProvider;

/**
 * Handles one delivery report: stores the report's status on the SMS row named by MESSAGE_URI,
 * then, for a completed delivery, posts DeliveredSmsNotifier to the receiver's main-thread handler.
 */
class DeliveredSmsTask implements Runnable {

    final DeliveredSmsReceiver receiver;
    final Intent intent;
    final Context context;

    DeliveredSmsTask(final DeliveredSmsReceiver receiver, final Intent intent, final Context context) {
        this.receiver = receiver;
        this.intent = intent;
        this.context = context;
    }

    /**
     * The status comes from the report PDU when the intent carries one ("pdu" and "format"), and
     * counts as complete otherwise. TP-Status values below 0x20 mean delivered, 0x20-0x3F still
     * pending, 0x40 and above failed.
     */
    int readStatus() {
        byte[] pdu = intent.getByteArrayExtra("pdu");
        if (pdu != null) {
            try {
                SmsMessage report = SmsMessage.createFromPdu(pdu, intent.getStringExtra("format"));
                if (report != null) {
                    int status = report.getStatus();
                    if (status >= Telephony.Sms.STATUS_FAILED) return Telephony.Sms.STATUS_FAILED;
                    if (status >= Telephony.Sms.STATUS_PENDING) return Telephony.Sms.STATUS_PENDING;
                    return Telephony.Sms.STATUS_COMPLETE;
                }
            } catch (Exception e) {
                Log.w(DeliveredSmsTask.class.getSimpleName(), "Unreadable delivery report", e);
            }
        }
        return Telephony.Sms.STATUS_COMPLETE;
    }

    @Override
    public void run() {
        final String messageUri = intent.getStringExtra(DeliveredSmsReceiver.MESSAGE_URI);
        final int threadId = intent.getIntExtra(DeliveredSmsReceiver.THREAD_ID, -1);
        final String recipientName = intent.getStringExtra(DeliveredSmsReceiver.RECIPIENT_NAME);
        final int status = readStatus();

        if (!TextUtils.isEmpty(messageUri)) {
            try {
                ContentValues values = new ContentValues();
                values.put(Telephony.Sms.STATUS, status);
                context.getContentResolver().update(Uri.parse(messageUri), values, null, null);
                MmsWidgetProvider.notifyDatasetChanged(context);
            } catch (Exception e) {
                Log.e(DeliveredSmsTask.class.getSimpleName(), "Could not store delivery status", e);
            }
        }

        if (status == Telephony.Sms.STATUS_COMPLETE && threadId != -1) {
            receiver.mHandler.post(new DeliveredSmsNotifier(this, recipientName, threadId));
        }
    }
}
