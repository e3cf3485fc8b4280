/*
 * Handles the platform's result for an outgoing MMS on the shared executor. It requires an OK
 * result code, a SendConf response and an OK response status. Only then does it move the message
 * to the sent box, clear the thread's failed flag and notification, and post conversation-update
 * and "sent" events. Any failure is logged to Mint and a new MmsSendProcessor is run for the same
 * message URI and thread. The temporary send file is deleted afterwards either way.
 */
package com.project.materialmessaging.receivers;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.util.Log;

import com.project.materialmessaging.MmsWidgetProvider;
import com.project.materialmessaging.R;
import com.project.materialmessaging.classes.LocalNotification;
import com.project.materialmessaging.fragments.classes.NotifyConversationUpdated;
import com.project.materialmessaging.fragments.classes.ThreadUpdate;
import com.project.materialmessaging.managers.ExecutorManager;
import com.project.materialmessaging.managers.NotificationManager;
import com.google.android.mms.MmsException;
import com.project.materialmessaging.mms.MmsSendProcessor;
import com.google.android.mms.pdu_alt.GenericPdu;
import com.google.android.mms.pdu_alt.PduHeaders;
import com.google.android.mms.pdu_alt.PduParser;
import com.google.android.mms.pdu_alt.PduPersister;
import com.google.android.mms.pdu_alt.SendConf;
import com.google.android.mms.util_alt.SqliteWrapper;
import com.project.materialmessaging.utils.Preferences;
import com.splunk.mint.Mint;

import de.greenrobot.event.EventBus;

import java.io.File;

//Receives a confirmation from the native mms sender that a mms has been sent. This callback moves the message to the
//sent box, and then deletes the temp file.
public class MmsSentReceiver extends BroadcastReceiver {
    public static final String INTENT_FILTER = "com.project.materialmessaging.MMS_SENT_RECEIVER";

    /**
     * The sender must supply TEMP_SEND_FILE as a serializable File, MMS_URI as a parcelable Uri
     * and THREAD_ID as an int.
     */
    public static final String TEMP_SEND_FILE = "TEMP_SEND_FILE";
    public static final String MMS_URI = "MMS_URI";
    public static final String THREAD_ID = "THREAD_ID";

    /**
     * Static, so every setMessageBoxSent call shares it, and bound to the main looper, so the
     * delayed ThreadUpdate is posted from the UI thread.
     */
    private static Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Writes MESSAGE_BOX_SENT straight onto the message row and refreshes the widget. It then
     * posts ThreadUpdate one second later through the main-thread handler rather than at once.
     * Being static and package-visible, it can be called without a receiver instance.
     */
    static void setMessageBoxSent(Context context, Uri messageUri, final int threadId) {
        Log.d(MmsSentReceiver.class.getSimpleName(), "setMessageBoxSent");
        ContentValues contentValues = new ContentValues();

        contentValues.put(Telephony.BaseMmsColumns.MESSAGE_BOX, Telephony.BaseMmsColumns.MESSAGE_BOX_SENT);
        SqliteWrapper.update(context, context.getContentResolver(), messageUri, contentValues, null, null);

        MmsWidgetProvider.notifyDatasetChanged(context);

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                EventBus.getDefault().post(new ThreadUpdate(threadId));
            }
        }, 1000);
    }

    @Override
    @SuppressWarnings("ResultOfMethodCallIgnored")
    public void onReceive(final Context context, final Intent intent) {
        ExecutorManager.mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Uri mmsUri = intent.getParcelableExtra(MMS_URI);
                // Defaults to 0 when the extra is absent, and that value flows into the
                // preference, notification and resend calls.
                int threadId = intent.getIntExtra(THREAD_ID, 0);
                File tempFile = (File) intent.getSerializableExtra(TEMP_SEND_FILE);
                try {
                    if (getResultCode() == Activity.RESULT_OK) {
                        byte[] response = intent.getByteArrayExtra(SmsManager.EXTRA_MMS_DATA);
                        // A missing response extra counts as a failure even when the result code
                        // is OK.
                        if (response == null) throw new MmsException("MMS sent, empty response");

                        GenericPdu pdu = new PduParser(response).parse();
                        if (!(pdu instanceof SendConf))
                            throw new MmsException("MMS sent, invalid response");
                        SendConf sendConf = (SendConf) pdu;

                        int responseCode = sendConf.getResponseStatus();
                        // The carrier's status inside SendConf must also be OK; for example, an OK
                        // result code with an error status still takes the resend path.
                        if (responseCode != PduHeaders.RESPONSE_STATUS_OK)
                            throw new MmsException("MMS sent, error=" + responseCode);

                        PduPersister persister = PduPersister.getPduPersister(context);
                        // The persister moves the row to the Sent folder first. setMessageBoxSent
                        // then writes MESSAGE_BOX on the same URI and schedules the thread
                        // refresh.
                        persister.move(mmsUri, Telephony.Mms.Sent.CONTENT_URI);

                        // A confirmed send clears the thread's failed flag, and the failed-send
                        // notification is cleared just after.
                        Preferences.sInstance.setHasFailedMessages(threadId, false);
                        setMessageBoxSent(context, mmsUri, threadId);
                        NotificationManager.sInstance.clearFailedNotification(threadId);
                        EventBus.getDefault().post(new NotifyConversationUpdated());
                        EventBus.getDefault().post(new LocalNotification(context.getString(R.string.toast_State_Sent)));
                    } else {
                        throw new MmsException("Error code thrown from SDK Mms service");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Mint.logException(e);

                    // The inner try keeps an exception from the resend inside the catch block, so
                    // it is logged separately and the finally block still deletes the temp file.
                    try {
                        Uri messageUri = intent.getParcelableExtra(MMS_URI);
                        MmsSendProcessor processor = new MmsSendProcessor(context, messageUri, threadId);
                        // run() is called directly, so the resend executes on this executor thread
                        // before the temp file is deleted.
                        processor.run();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        Mint.logException(ex);
                    }
                } finally {
                    tempFile.delete();
                }
            }
        });
    }
}
