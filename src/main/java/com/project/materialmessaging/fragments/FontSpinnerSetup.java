/*
 * Runnable that attaches the font selection listener to the fragment's spinner, passing itself so
 * the listener can reach the fragment.
 */
package com.project.materialmessaging.fragments;

class FontSpinnerSetup implements Runnable {
    final NavigationDrawerFragment fragment;

    FontSpinnerSetup(NavigationDrawerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        // Nothing is attached while the spinner is null.
        if (fragment.mFontSpinner != null) {
            fragment.mFontSpinner.setOnItemSelectedListener(new FontItemSelectedListener(this));
        }
    }
}
