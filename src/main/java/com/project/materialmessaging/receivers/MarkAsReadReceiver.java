package com.project.materialmessaging.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.project.materialmessaging.managers.NotificationManager;
import com.project.materialmessaging.utils.ThreadUtils;

/**
 * Takes the MARK_AS_READ broadcast of the notification's "Read" action and of the widget's button.
 * A negative thread id (the widget's -1000, the summary notification's id) stands for every thread.
 */
public class MarkAsReadReceiver extends BroadcastReceiver {
    public static final String THREAD_ID = "com.project.materialmessaging.THREAD_ID";

    @Override
    public void onReceive(Context context, Intent intent) {
        long threadId = intent.getLongExtra(THREAD_ID, Long.MIN_VALUE);
        if (threadId == Long.MIN_VALUE) {
            return;
        }

        ThreadUtils.markRead(context, (int) threadId);
        if (threadId < 0) {
            NotificationManager.sInstance.clearAllNotifications();
        } else {
            NotificationManager.sInstance.clearRegularNotification((int) threadId);
        }
    }
}
