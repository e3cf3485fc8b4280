package com.project.materialmessaging.fragments.classes;

/**
 * EventBus event posted when the user confirms deleting a thread; its locked messages are kept.
 */
public class DeleteAllUnlockedMessages {
    public int threadId = -1;
}
