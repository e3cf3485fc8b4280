/*
 * Completion handler for the MMS preview hide animation: it sets the preview container to GONE and
 * then notifies the optional HideMmsPreviewListener.
 */
package com.project.materialmessaging.fragments;

import android.view.View;

import com.project.materialmessaging.fragments.callbacks.HideMmsPreviewListener;
import com.project.materialmessaging.utils.AnimationUtils;

class HideMmsPreviewAnimationListener implements AnimationUtils.OnAnimationCompleteListener {

    final ThreadFragment fragment;
    final HideMmsPreviewListener hideMmsPreviewListener;

    HideMmsPreviewAnimationListener(ThreadFragment fragment, HideMmsPreviewListener hideMmsPreviewListener) {
        this.fragment = fragment;
        this.hideMmsPreviewListener = hideMmsPreviewListener;
    }

    @Override
    public void animationComplete() {
        // When the container is null the listener is never called, so work waiting on it (for
        // example ClearMessageRunnable's MessageManager.clear) does not run.
        if (fragment.mMmsImagePreviewContainer != null) {
            fragment.mMmsImagePreviewContainer.setVisibility(View.GONE);
            // The listener is posted to the container's message queue, so it runs on a later pass
            // after the visibility change instead of inside the animation callback.
            fragment.mMmsImagePreviewContainer.post(new Runnable() {

                @Override
                public void run() {
                    if (hideMmsPreviewListener != null) {
                        hideMmsPreviewListener.onPreviewHidden();
                    }
                }
            });
        }
    }
}
