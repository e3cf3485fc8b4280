package com.project.materialmessaging.fragments;

import android.view.View;

/**
 * Click listener of the animation row: a tap anywhere on the row opens the animation spinner's
 * drop-down 250 ms later (AnimationSpinnerClickRunnable), as if the spinner itself was tapped.
 */
class AnimationClickListener implements View.OnClickListener {
    final NavigationDrawerFragment fragment;

    AnimationClickListener(NavigationDrawerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        fragment.mHandler.postDelayed(new AnimationSpinnerClickRunnable(this), 250);
    }
}
