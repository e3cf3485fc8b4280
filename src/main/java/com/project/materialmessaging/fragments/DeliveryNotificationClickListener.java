package com.project.materialmessaging.fragments;

import android.view.View;

/**
 * Click listener of the delivery notification row: a tap anywhere on the row flips the row's
 * switch (mDeliveryNotificationSwitch) 250 ms later through DeliveryNotificationSwitchToggle, so
 * the row's ripple shows before the switch's checked-change listener stores the value.
 */
class DeliveryNotificationClickListener implements View.OnClickListener {
    final NavigationDrawerFragment fragment;

    DeliveryNotificationClickListener(NavigationDrawerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        fragment.mHandler.postDelayed(new DeliveryNotificationSwitchToggle(this), 250);
    }
}
