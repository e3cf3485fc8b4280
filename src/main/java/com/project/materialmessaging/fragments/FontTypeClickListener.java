package com.project.materialmessaging.fragments;

import android.view.View;

/**
 * Click listener of the font type row: a tap anywhere on the row opens the font spinner's
 * drop-down 250 ms later (FontSpinnerClickRunnable), as if the spinner itself was tapped.
 */
class FontTypeClickListener implements View.OnClickListener {
    final NavigationDrawerFragment fragment;

    FontTypeClickListener(NavigationDrawerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        fragment.mHandler.postDelayed(new FontSpinnerClickRunnable(this), 250);
    }
}
