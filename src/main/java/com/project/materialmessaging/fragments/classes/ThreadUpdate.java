package com.project.materialmessaging.fragments.classes;

/**
 * EventBus event: the messages of thread threadId changed (sent, delivered, failed).
 */
public class ThreadUpdate {
    public final int threadId;

    public ThreadUpdate(int threadId) {
        this.threadId = threadId;
    }
}
