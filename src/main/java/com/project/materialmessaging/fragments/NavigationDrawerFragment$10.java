package com.project.materialmessaging.fragments;

import android.view.View;

/**
 * Click listener of the heads-up notifications row: a tap anywhere on the row flips the row's
 * switch (mHeadsUpNotificationsSwitch) 250 ms later through NavigationDrawerFragment$10$1, so the
 * row's ripple shows before the switch's checked-change listener stores the value.
 */
class NavigationDrawerFragment$10 implements View.OnClickListener {
    final NavigationDrawerFragment fragment;

    NavigationDrawerFragment$10(NavigationDrawerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        fragment.mHandler.postDelayed(new NavigationDrawerFragment$10$1(this), 250);
    }
}
