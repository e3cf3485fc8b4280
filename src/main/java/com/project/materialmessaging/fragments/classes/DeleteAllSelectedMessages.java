package com.project.materialmessaging.fragments.classes;

import java.util.ArrayList;

/**
 * EventBus event posted when the user confirms deleting the selected messages (their URIs) of a thread.
 */
public class DeleteAllSelectedMessages {
    public ArrayList selectedMessages = new ArrayList();
    public int threadId = -1;
}
