package com.project.materialmessaging.fragments;

import android.view.View;

/**
 * Click listener of the notification sound row: a tap anywhere on the row flips the row's switch
 * (mNotificationsSoundSwitch) 250 ms later through NotificationsSoundSwitchToggle, so the row's
 * ripple shows before the switch's checked-change listener stores the value.
 */
class NotificationsSoundClickListener implements View.OnClickListener {
    final NavigationDrawerFragment fragment;

    NotificationsSoundClickListener(NavigationDrawerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        fragment.mHandler.postDelayed(new NotificationsSoundSwitchToggle(this), 250);
    }
}
