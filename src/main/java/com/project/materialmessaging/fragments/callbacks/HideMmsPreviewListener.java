package com.project.materialmessaging.fragments.callbacks;

/**
 * Told when the attachment preview of the thread screen has finished hiding.
 */
public interface HideMmsPreviewListener {
    void onPreviewHidden();
}
