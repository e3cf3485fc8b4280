package com.project.materialmessaging.fragments.classes;

/**
 * EventBus event: a conversation changed (sent, failed, recoloured), so the conversation list redraws.
 */
public class NotifyConversationUpdated {
}
