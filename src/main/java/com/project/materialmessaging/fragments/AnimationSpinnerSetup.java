/*
 * Runnable that hooks the animation selection listener onto the fragment's spinner; the listener
 * reaches the fragment through this object.
 */
package com.project.materialmessaging.fragments;

class AnimationSpinnerSetup implements Runnable {
    final NavigationDrawerFragment fragment;

    AnimationSpinnerSetup(NavigationDrawerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        // A spinner that is still null is left without a listener.
        if (fragment.mAnimationSpinner != null) {
            fragment.mAnimationSpinner.setOnItemSelectedListener(new AnimationItemSelectedListener(this));
        }
    }
}
