package com.project.materialmessaging.fragments.callbacks;

/**
 * Told on the main thread once MessageThread.conversationImage has been loaded.
 */
public interface ContactImageListener {
    void contactImageRetrieved();
}
