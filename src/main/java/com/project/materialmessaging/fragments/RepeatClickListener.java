package com.project.materialmessaging.fragments;

import android.view.View;

/**
 * Click listener of the repeat notifications row: a tap anywhere on the row flips the row's switch
 * (mRepeatSwitch) 250 ms later through RepeatSwitchToggle, so the row's ripple shows before the
 * switch's checked-change listener stores the value.
 */
class RepeatClickListener implements View.OnClickListener {
    final NavigationDrawerFragment fragment;

    RepeatClickListener(NavigationDrawerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        fragment.mHandler.postDelayed(new RepeatSwitchToggle(this), 250);
    }
}
