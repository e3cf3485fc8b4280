package com.project.materialmessaging.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.project.materialmessaging.managers.ExecutorManager;

/**
 * Receives the sent result of an SMS (action material_sms_sent_sms_receiver, broadcast by
 * MessageManager.sendSms). The result code is read by SentSmsTask on the shared executor, so
 * onReceive returns at once.
 */
public class SentSmsReceiver extends BroadcastReceiver {
    public static final String INTENT_FILTER = "material_sms_sent_sms_receiver";

    public static final String MESSAGE_URI = "MESSAGE_URI";
    public static final String RECIPIENT_NAME = "RECIPIENT_NAME";
    public static final String THREAD_ID = "THREAD_ID";
    /**
     * Bound to the main looper, so anything posted to it runs on the UI thread.
     */
    Handler mHandler = new Handler(Looper.getMainLooper());

    @Override
    public void onReceive(final Context context, final Intent intent) {
        Log.d(SentSmsReceiver.class.getSimpleName(), "SentSmsReceiver: " + getResultCode());
        ExecutorManager.mExecutor.execute(new SentSmsTask(this, intent, context));
    }
}
