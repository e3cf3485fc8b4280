package com.project.materialmessaging.fragments;

import android.view.View;

/**
 * Click listener of the heads-up notifications row: a tap anywhere on the row flips the row's
 * switch (mHeadsUpNotificationsSwitch) 250 ms later through HeadsUpNotificationsSwitchToggle, so
 * the row's ripple shows before the switch's checked-change listener stores the value.
 */
class HeadsUpNotificationsClickListener implements View.OnClickListener {
    final NavigationDrawerFragment fragment;

    HeadsUpNotificationsClickListener(NavigationDrawerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        fragment.mHandler.postDelayed(new HeadsUpNotificationsSwitchToggle(this), 250);
    }
}
