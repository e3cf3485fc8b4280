package com.project.materialmessaging.fragments.callbacks;

/**
 * Told when the conversation search has finished closing.
 */
public interface CloseSearchCallback {
    void onSearchClosed();
}
