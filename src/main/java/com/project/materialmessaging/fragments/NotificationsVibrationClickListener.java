package com.project.materialmessaging.fragments;

import android.view.View;

/**
 * Click listener of the notification vibration row: a tap anywhere on the row flips the row's
 * switch (mNotificationsVibrationSwitch) 250 ms later through NotificationsVibrationSwitchToggle,
 * so the row's ripple shows before the switch's checked-change listener stores the value.
 */
class NotificationsVibrationClickListener implements View.OnClickListener {
    final NavigationDrawerFragment fragment;

    NotificationsVibrationClickListener(NavigationDrawerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        fragment.mHandler.postDelayed(new NotificationsVibrationSwitchToggle(this), 250);
    }
}
