/*
 * Handles the repeat-notifications switch. Turning it on while atopLockscreen() is true defers to
 * RepeatDisableRunnable 250 ms later; any other change is stored and labelled at once.
 */
package com.project.materialmessaging.fragments;

import android.widget.CompoundButton;

import com.project.materialmessaging.R;
import com.project.materialmessaging.utils.Preferences;

class RepeatListener implements CompoundButton.OnCheckedChangeListener {
    final NavigationDrawerFragment fragment;

    RepeatListener(NavigationDrawerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onCheckedChanged(CompoundButton view, boolean enable) {
        // In the blocked case nothing is stored now, so the preference keeps its old value and the
        // switch stays checked until the runnable resets it.
        if (enable && Preferences.sInstance.atopLockscreen()) {
            fragment.mHandler.postDelayed(new RepeatDisableRunnable(this), 250);
        } else {
            Preferences.sInstance.setRepeatNotifications(enable);
            fragment.mRepeatText.setText(enable ? fragment.getString(R.string.repeat_notifications_enable) : fragment.getString(R.string.repeat_notifications_disable));
        }
    }
}
