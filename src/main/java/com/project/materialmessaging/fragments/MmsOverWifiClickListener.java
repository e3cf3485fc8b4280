/*
 * Handles a tap on the MMS-over-Wi-Fi row by toggling its switch 250 ms later through the
 * fragment's handler.
 */
package com.project.materialmessaging.fragments;

import android.view.View;

class MmsOverWifiClickListener implements View.OnClickListener {
    final NavigationDrawerFragment fragment;

    MmsOverWifiClickListener(NavigationDrawerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        fragment.mHandler.postDelayed(new MmsOverWifiSwitchToggle(this), 250);
    }
}
