package com.project.materialmessaging.fragments.classes;

/**
 * EventBus event: a message is being sent, so the conversation list scrolls to the top at its next cursor.
 */
public class ScrollToTopOnCursorChange {
}
