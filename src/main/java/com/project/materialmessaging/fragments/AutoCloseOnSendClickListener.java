package com.project.materialmessaging.fragments;

import android.view.View;

/**
 * Click listener of the auto close on send row: a tap anywhere on the row flips the row's switch
 * (mAutoCloseOnSendSwitch) 250 ms later through AutoCloseOnSendSwitchToggle, so the row's ripple
 * shows before the switch's checked-change listener stores the value.
 */
class AutoCloseOnSendClickListener implements View.OnClickListener {
    final NavigationDrawerFragment fragment;

    AutoCloseOnSendClickListener(NavigationDrawerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        fragment.mHandler.postDelayed(new AutoCloseOnSendSwitchToggle(this), 250);
    }
}
