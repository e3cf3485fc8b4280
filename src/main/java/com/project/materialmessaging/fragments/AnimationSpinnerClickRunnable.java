/*
 * Runnable that opens the fragment's animation spinner by calling performClick, as if the user had
 * tapped it.
 */
package com.project.materialmessaging.fragments;

class AnimationSpinnerClickRunnable implements Runnable {
    final AnimationClickListener outer;

    AnimationSpinnerClickRunnable(AnimationClickListener outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        outer.fragment.mAnimationSpinner.performClick();
    }
}
