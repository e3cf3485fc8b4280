package com.project.materialmessaging.fragments;

/**
 * Posted by initAppTint after the stored tint is selected, so that restoring it does not reach
 * the item listener: attaches AppTintItemSelectedListener to the app tint spinner, which from then
 * on stores each choice the user makes and rebuilds the screen with it.
 */
class AppTintSpinnerSetup implements Runnable {
    final NavigationDrawerFragment fragment;

    AppTintSpinnerSetup(NavigationDrawerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        // Skips wiring when the views are not bound yet or were cleared by reset.
        if (fragment.mAppTintSpinner != null) {
            fragment.mAppTintSpinner.setOnItemSelectedListener(new AppTintItemSelectedListener(this));
        }
    }
}
