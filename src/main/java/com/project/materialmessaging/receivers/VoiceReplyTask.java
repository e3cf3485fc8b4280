package com.project.materialmessaging.receivers;

import android.content.Intent;

import com.project.materialmessaging.caches.ConversationsCache;
import com.project.materialmessaging.fragments.classes.MessageThread;
import com.project.materialmessaging.managers.ExecutorManager;

/**
 * Waits for the conversation of a voice reply, then sends the dictated text to its recipients off
 * the main thread.
 */
public class VoiceReplyTask implements ConversationsCache.ConversationCallback {
    final VoiceReply receiver;
    final Intent intent;
    final long threadId;

    VoiceReplyTask(VoiceReply receiver, Intent intent, long threadId) {
        this.receiver = receiver;
        this.intent = intent;
        this.threadId = threadId;
    }

    @Override
    public void conversationRetrieved(MessageThread thread) {
        ExecutorManager.mExecutor.execute(new VoiceReplySender(this, thread));
    }
}
