package com.project.materialmessaging.fragments;

import android.view.View;

/**
 * Click listener of the font row's info button: 250 ms after the tap it shows the dialog that
 * explains the font setting (FontInfoDialogRunnable).
 */
class FontInfoClickListener implements View.OnClickListener {
    final NavigationDrawerFragment fragment;

    FontInfoClickListener(NavigationDrawerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        fragment.mHandler.postDelayed(new FontInfoDialogRunnable(this), 250);
    }
}
