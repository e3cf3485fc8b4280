package com.project.materialmessaging.fragments;

import android.view.View;

/**
 * Click listener of the delivery toast row: a tap anywhere on the row flips the row's switch
 * (mDeliveryToastSwitch) 250 ms later through DeliveryToastSwitchToggle, so the row's ripple shows
 * before the switch's checked-change listener stores the value.
 */
class DeliveryToastClickListener implements View.OnClickListener {
    final NavigationDrawerFragment fragment;

    DeliveryToastClickListener(NavigationDrawerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        fragment.mHandler.postDelayed(new DeliveryToastSwitchToggle(this), 250);
    }
}
