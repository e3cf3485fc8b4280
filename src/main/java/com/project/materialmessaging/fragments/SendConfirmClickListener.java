package com.project.materialmessaging.fragments;

import android.view.View;

/**
 * Click listener of the send confirm row: a tap anywhere on the row flips the row's switch
 * (mSendConfirmSwitch) 250 ms later through SendConfirmSwitchToggle, so the row's ripple shows
 * before the switch's checked-change listener stores the value.
 */
class SendConfirmClickListener implements View.OnClickListener {
    final NavigationDrawerFragment fragment;

    SendConfirmClickListener(NavigationDrawerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        fragment.mHandler.postDelayed(new SendConfirmSwitchToggle(this), 250);
    }
}
