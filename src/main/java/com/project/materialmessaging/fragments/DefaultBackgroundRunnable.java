/*
 * Picks the built-in thread background drawable that matches the app tint preference and shows it
 * in the fragment's background view, restoring full opacity to the editor items.
 */
package com.project.materialmessaging.fragments;

import android.graphics.drawable.Drawable;

import com.project.materialmessaging.R;
import com.project.materialmessaging.utils.Preferences;

class DefaultBackgroundRunnable implements Runnable {

    Drawable background;
    final ThreadFragment fragment;

    DefaultBackgroundRunnable(ThreadFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        // A tint outside these four cases leaves the background field as it was, which is null on
        // the first run.
        switch (Preferences.sInstance.getAppTint()) {
            case LIGHT:
                background = fragment.mActivity.getDrawable(R.drawable.background_light);
                break;
            case GRAY:
                background = fragment.mActivity.getDrawable(R.drawable.background_gray);
                break;
            case LIGHT_GRAY:
                background = fragment.mActivity.getDrawable(R.drawable.background_light_gray);
                break;
            case DARK:
                background = fragment.mActivity.getDrawable(R.drawable.background);
                break;
        }

        try {
            // Full opacity here, whereas LoadBackgroundRunnable uses 0.8 when a custom image is
            // shown.
            fragment.setEditorItemsAlpha(1.0f);
            fragment.mThreadBackground.setImageDrawable(background);
        } catch (Exception e) {
            // Failures from the view calls are printed and swallowed.
            e.printStackTrace();
        }
    }
}
