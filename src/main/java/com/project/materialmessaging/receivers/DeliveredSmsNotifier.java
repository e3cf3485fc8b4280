/*
 * Runs the user-facing side of an SMS delivery report. Depending on two preference switches, it
 * shows a short toast, a status notification, or both, naming the recipient. It then posts a
 * ThreadUpdate for the thread. The context comes from the DeliveredSmsTask passed in, so that task
 * must outlive this runnable's execution.
 */
package com.project.materialmessaging.receivers;

import android.widget.Toast;

import com.project.materialmessaging.R;
import com.project.materialmessaging.fragments.classes.ThreadUpdate;
import com.project.materialmessaging.managers.NotificationManager;
import com.project.materialmessaging.utils.Preferences;

import de.greenrobot.event.EventBus;

class DeliveredSmsNotifier implements Runnable {

    final DeliveredSmsTask task;
    final String name;
    final int threadId;

    DeliveredSmsNotifier(final DeliveredSmsTask task,
                         final String name, final int threadId) {
        this.task = task;
        this.name = name;
        this.threadId = threadId;
    }

    @Override
    public void run() {
        if (Preferences.sInstance.getDeliveryToast()) {
            // The same formatted "delivered" string is used for the toast and the notification
            // body, with the recipient name filling its placeholder.
            Toast.makeText(task.context, String.format(task.context.getString(R.string.toast_State_Delivered), name), Toast.LENGTH_SHORT).show();
        }

        if (Preferences.sInstance.deliveryNotification()) {
            NotificationManager.sInstance.notifySmsStatus(task.context.getString(R.string.message), String.format(task.context.getString(R.string.toast_State_Delivered), name), threadId);
        }

        // Posted whatever the preferences say, so EventBus subscribers refresh the thread even
        // when both alerts are turned off.
        EventBus.getDefault().post(new ThreadUpdate(threadId));
    }
}
