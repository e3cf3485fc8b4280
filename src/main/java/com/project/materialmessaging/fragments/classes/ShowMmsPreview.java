package com.project.materialmessaging.fragments.classes;

/**
 * Sticky EventBus event: an attachment is ready, so the thread screen showing threadId shows its preview.
 * override shows it whatever thread is open (an attachment picked before a thread exists).
 */
public class ShowMmsPreview {
    public final boolean override;
    public final int threadId;

    public ShowMmsPreview(boolean override) {
        this.override = override;
        this.threadId = -1;
    }

    public ShowMmsPreview(int threadId) {
        this.override = false;
        this.threadId = threadId;
    }
}
