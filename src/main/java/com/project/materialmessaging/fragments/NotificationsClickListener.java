package com.project.materialmessaging.fragments;

import android.view.View;

/**
 * Click listener of the notifications (master switch) row: a tap anywhere on the row flips the
 * row's switch (mNotificationsSwitch) 250 ms later through NotificationsSwitchToggle, so the row's
 * ripple shows before the switch's checked-change listener stores the value.
 */
class NotificationsClickListener implements View.OnClickListener {
    final NavigationDrawerFragment fragment;

    NotificationsClickListener(NavigationDrawerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        fragment.mHandler.postDelayed(new NotificationsSwitchToggle(this), 250);
    }
}
