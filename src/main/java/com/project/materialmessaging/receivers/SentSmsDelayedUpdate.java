package com.project.materialmessaging.receivers;

import com.project.materialmessaging.fragments.classes.ThreadUpdate;

import de.greenrobot.event.EventBus;

/**
 * Posted by SentSmsTask one second after a sent result, so an open thread reloads and shows the
 * message's new box (sent or failed).
 */
class SentSmsDelayedUpdate implements Runnable {

    final SentSmsTask task;
    final int threadId;

    SentSmsDelayedUpdate(final SentSmsTask task, final int threadId) {
        this.task = task;
        this.threadId = threadId;
    }

    @Override
    public void run() {
        EventBus.getDefault().post(new ThreadUpdate(threadId));
    }
}
