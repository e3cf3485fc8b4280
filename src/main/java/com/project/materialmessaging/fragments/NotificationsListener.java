/*
 * Stores the master notifications switch and updates its label. It then reruns the fragment's init
 * methods for the sound, vibration, ringtone, LED colour, repeat, privacy mode, vibration pattern,
 * preview and wake-screen settings.
 */
package com.project.materialmessaging.fragments;

import android.widget.CompoundButton;

import com.project.materialmessaging.R;
import com.project.materialmessaging.utils.Preferences;

class NotificationsListener implements CompoundButton.OnCheckedChangeListener {
    final NavigationDrawerFragment fragment;

    NotificationsListener(NavigationDrawerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onCheckedChanged(CompoundButton view, boolean enable) {
        Preferences.sInstance.setNotificationsEnabled(enable);
        fragment.mNotificationsText.setText(enable ? fragment.getString(R.string.notifications_enable) : fragment.getString(R.string.notifications_disable));
        // The init calls run only after the new value is stored, so any of them that read the
        // notifications preference see the updated state.
        fragment.initNotificationsSound();
        fragment.initNotificationsVibration();
        fragment.initDefaultRingtone();
        fragment.initDefaultLedColor();
        fragment.initRepeat();
        fragment.initPriacyMode();
        fragment.initDefaultVibrationPatternSpinner();
        fragment.initPreviewNotification();
        fragment.initWakeScreen();
    }
}
