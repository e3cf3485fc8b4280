/*
 * Runnable that opens the fragment's font spinner by calling performClick on it.
 */
package com.project.materialmessaging.fragments;

class FontSpinnerClickRunnable implements Runnable {
    final FontTypeClickListener outer;

    FontSpinnerClickRunnable(FontTypeClickListener outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        outer.fragment.mFontSpinner.performClick();
    }
}
