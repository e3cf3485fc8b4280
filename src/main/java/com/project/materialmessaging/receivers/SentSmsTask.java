/*
 * Processes one sent-SMS result for SentSmsReceiver. It reads the message URI, thread id and
 * recipient name from the intent, and returns without doing anything when the thread id is
 * missing. It then branches on the receiver's result code. Four listed SmsManager error codes mark
 * the thread failed, move the message to the failed folder and notify. Every other code counts as
 * sent. Both branches refresh the widget and post NotifyConversationUpdated, and a
 * SentSmsDelayedUpdate is then scheduled one second later on the receiver's handler.
 */
package com.project.materialmessaging.receivers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.SmsManager;

import com.project.materialmessaging.MmsWidgetProvider;
import com.project.materialmessaging.R;
import com.project.materialmessaging.classes.LocalNotification;
import com.project.materialmessaging.fragments.classes.NotifyConversationUpdated;
import com.project.materialmessaging.managers.NotificationManager;
import com.project.materialmessaging.mms.statics.Telephony;
import com.project.materialmessaging.utils.Preferences;

import de.greenrobot.event.EventBus;

class SentSmsTask implements Runnable {

    final SentSmsReceiver receiver;
    final Intent intent;
    final Context context;

    SentSmsTask(final SentSmsReceiver receiver,
                final Intent intent, final Context context) {
        this.receiver = receiver;
        this.intent = intent;
        this.context = context;
    }

    @Override
    public void run() {
        Uri uri = Uri.parse(intent.getStringExtra(SentSmsReceiver.MESSAGE_URI));
        int threadId = intent.getIntExtra(SentSmsReceiver.THREAD_ID, -1);

        String recipientName = intent.getStringExtra(SentSmsReceiver.RECIPIENT_NAME);

        // Returning here also skips the delayed update scheduled at the end.
        if (threadId == -1) {
            return;
        }

        switch (receiver.getResultCode()) {
            // The default branch comes first but still catches every code not listed below,
            // including success, so any unlisted code is treated as a sent message.
            default: {
                EventBus.getDefault().post(new LocalNotification(context.getString(R.string.toast_State_Sent)));

                Preferences.sInstance.setHasFailedMessages(threadId, false);
                Telephony.Sms.moveMessageToFolder(context, uri, android.provider.Telephony.TextBasedSmsColumns.MESSAGE_TYPE_SENT, 1);
                MmsWidgetProvider.notifyDatasetChanged(context);
                EventBus.getDefault().post(new NotifyConversationUpdated());
                NotificationManager.sInstance.clearFailedNotification(threadId);

                // The "sent" status notification is shown only when the sentNotification
                // preference is on; it uses the dispatching title and the recipient name.
                if (Preferences.sInstance.sentNotification()) {
                    NotificationManager.sInstance.notifySmsStatus(context.getString(R.string.toast_dispatching),
                            String.format(context.getString(R.string.toast_State_Sent_to), recipientName), threadId);
                }
            }
            break;

            // These four codes share one failure path: they set the failed flag, move the message
            // to the failed folder and raise the thread-failed notification.
            case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
            case SmsManager.RESULT_ERROR_NO_SERVICE:
            case SmsManager.RESULT_ERROR_NULL_PDU:
            case SmsManager.RESULT_ERROR_RADIO_OFF:
                Preferences.sInstance.setHasFailedMessages(threadId, true);
                Telephony.Sms.moveMessageToFolder(context, uri, android.provider.Telephony.TextBasedSmsColumns.MESSAGE_TYPE_FAILED, 2);
                MmsWidgetProvider.notifyDatasetChanged(context);
                EventBus.getDefault().post(new NotifyConversationUpdated());
                NotificationManager.sInstance.notifyThreadHasFailedMessages(threadId);
                break;
        }

        // Runs for both branches, one second after this task, on the receiver's handler.
        receiver.mHandler.postDelayed(new SentSmsDelayedUpdate(this, threadId), 1000);
    }
}
