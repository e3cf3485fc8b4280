/*
 * Clears the composer; when MessageManager holds a non-text attachment, the MMS preview is hidden
 * first and MessageManager is cleared only from the hide callback.
 */
package com.project.materialmessaging.fragments;

import com.project.materialmessaging.fragments.callbacks.HideMmsPreviewListener;
import com.project.materialmessaging.managers.MessageManager;

class ClearMessageRunnable implements Runnable {

    final ThreadFragment fragment;

    ClearMessageRunnable(ThreadFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        if (MessageManager.sInstance.hasNonTextAttachment()) {
            fragment.hideMmsPreview(true, new HideMmsPreviewListener() {
                @Override
                public void onPreviewHidden() {
                    MessageManager.sInstance.clear();
                }
            });
        }
        // The editor is emptied at once, without waiting for the preview animation; with no
        // non-text attachment MessageManager is left untouched.
        fragment.mEditor.setText("");
    }
}
