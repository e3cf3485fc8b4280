package com.project.materialmessaging.fragments.callbacks;

import com.project.materialmessaging.fragments.classes.MessageThread;

/**
 * Receives, on the main thread, a conversation freshly read by ConversationsCache.getFresh.
 */
public interface RetrieveConversation {
    void onConversationRetrieved(MessageThread messageThread);
}
