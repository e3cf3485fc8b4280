/*
 * Copies the notification-vibration switch state into preferences and sets the label beside it to
 * the enable or disable string.
 */
package com.project.materialmessaging.fragments;

import android.widget.CompoundButton;

import com.project.materialmessaging.R;
import com.project.materialmessaging.utils.Preferences;

class NotificationsVibrationListener implements CompoundButton.OnCheckedChangeListener {
    final NavigationDrawerFragment fragment;

    NotificationsVibrationListener(NavigationDrawerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onCheckedChanged(CompoundButton view, boolean enable) {
        // Unlike the sound listener, this one refreshes no dependent rows after the value is
        // stored.
        Preferences.sInstance.setNotificationsVibrationEnabled(enable);
        fragment.mNotificationsVibrationText.setText(enable ? fragment.getString(R.string.notifications_vibration_enable) : fragment.getString(R.string.notifications_vibration_disable));
    }
}
