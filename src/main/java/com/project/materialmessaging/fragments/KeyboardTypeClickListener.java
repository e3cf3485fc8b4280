/*
 * Handles a tap on the keyboard-type row by toggling its switch 250 ms later through the
 * fragment's handler.
 */
package com.project.materialmessaging.fragments;

import android.view.View;

class KeyboardTypeClickListener implements View.OnClickListener {
    final NavigationDrawerFragment fragment;

    KeyboardTypeClickListener(NavigationDrawerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        fragment.mHandler.postDelayed(new KeyboardTypeSwitchToggle(this), 250);
    }
}
