/*
 * Runnable posted when repeat notifications are turned on while the atop-lockscreen preference is
 * set. It stores repeat as off, resets the label and the switch, then shows the pro dialog.
 */
package com.project.materialmessaging.fragments;

import android.app.AlertDialog;

import com.project.materialmessaging.R;
import com.project.materialmessaging.utils.DialogUtils;
import com.project.materialmessaging.utils.Preferences;

class RepeatDisableRunnable implements Runnable {
    final RepeatListener outer;

    RepeatDisableRunnable(RepeatListener outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        Preferences.sInstance.setRepeatNotifications(false);
        outer.fragment.mRepeatText.setText(outer.fragment.getString(R.string.repeat_notifications_disable));
        // If RepeatListener is still attached, unchecking fires it with false, which takes its
        // plain store-and-label branch and writes false again.
        outer.fragment.mRepeatSwitch.setChecked(false);
        AlertDialog.Builder builder = new AlertDialog.Builder(outer.fragment.mContext, R.style.MatteBlackAlertDialog);
        builder.setTitle(R.string.pro);
        builder.setMessage(R.string.repeat_notifications_pro_message);
        builder.setPositiveButton(android.R.string.ok, null);
        DialogUtils.createShow(builder);
    }
}
