/*
 * Shows a per-thread custom background image from the app's files directory when one exists,
 * otherwise falls back to the default background. The file is decoded on the thread running this
 * runnable, and applying it (with editor items at 0.8 alpha) is posted to the fragment's handler.
 */
package com.project.materialmessaging.fragments;

import android.graphics.drawable.Drawable;

import java.io.File;

class LoadBackgroundRunnable implements Runnable {

    Drawable background;
    final ThreadFragment fragment;

    LoadBackgroundRunnable(ThreadFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        try {
            // The name is "backround" followed by the thread id, spelled as written, so readers
            // and writers of this file must use the same spelling.
            File file = new File(fragment.mActivity.getFilesDir(), "backround" + fragment.mThread.id);
            if (!file.exists()) {
                // Throwing sends a missing file into the catch block's fallback.
                throw new Exception();
            }
            background = Drawable.createFromPath(file.getAbsolutePath());

            fragment.mHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        fragment.setEditorItemsAlpha(0.8f);
                        fragment.mThreadBackground.setImageDrawable(background);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            // The fallback runs on whichever thread executes this runnable.
            fragment.setDefaultBackground();
        }
    }
}
