/*
 * Stores the notification-sound switch state, updates its label, then calls the fragment's
 * ringtone init.
 */
package com.project.materialmessaging.fragments;

import android.widget.CompoundButton;

import com.project.materialmessaging.R;
import com.project.materialmessaging.utils.Preferences;

class NotificationsSoundListener implements CompoundButton.OnCheckedChangeListener {
    final NavigationDrawerFragment fragment;

    NotificationsSoundListener(NavigationDrawerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onCheckedChanged(CompoundButton view, boolean enable) {
        // Fires on every checked-state change, including programmatic ones such as toggle(), so
        // the ringtone row is refreshed either way.
        Preferences.sInstance.setNotificationsSoundEnabled(enable);
        fragment.mNotificationsSoundText.setText(enable ? fragment.getString(R.string.notifications_sound_enable) : fragment.getString(R.string.notifications_sound_disable));
        // Refreshes the ringtone row after the value is stored.
        fragment.initDefaultRingtone();
    }
}
