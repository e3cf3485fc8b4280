/*
 * Sends the voice reply once the thread has been loaded. It takes the spoken text from the task's
 * receiver and intent, and lets MessageManager decide SMS or MMS from the text and the number of
 * contacts. It then sends a payload addressed to the thread's contacts as an existing thread.
 */
package com.project.materialmessaging.receivers;

import com.project.materialmessaging.fragments.classes.MessagePayload;
import com.project.materialmessaging.fragments.classes.MessageThread;
import com.project.materialmessaging.managers.MessageManager;

class VoiceReplySender implements Runnable {
    final VoiceReplyTask task;
    final MessageThread messageThread;

    VoiceReplySender(final VoiceReplyTask task, final MessageThread threadRecord) {
        this.task = task;
        this.messageThread = threadRecord;
    }

    @Override
    public void run() {
        String message = task.receiver.getMessageText(task.intent).toString();

        // The thread id is narrowed from long to int for the payload. The contact list and name
        // come from the freshly loaded MessageThread rather than from the intent.
        MessagePayload messagePayload = new MessagePayload(message,
                0, MessageManager.sInstance.isMmsMessage(message, messageThread.contacts.size()),
                new byte[0], "", messageThread.contacts, Long.valueOf(task.threadId).intValue(),
                messageThread.name, MessageThread.Type.EXISTING_THREAD);
        MessageManager.sInstance.send(0, messagePayload);
    }
}
