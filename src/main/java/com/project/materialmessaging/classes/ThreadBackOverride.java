package com.project.materialmessaging.classes;

/**
 * Lets the thread screen take over the back button, e.g. to leave multi-select or to ask before
 * discarding an unsent new message.
 */
public interface ThreadBackOverride {
    void handleBackOverride();

    boolean shouldOverrideBack();
}
