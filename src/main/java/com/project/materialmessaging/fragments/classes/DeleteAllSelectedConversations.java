package com.project.materialmessaging.fragments.classes;

import java.util.ArrayList;

/**
 * EventBus event posted when the user confirms deleting the selected conversations.
 */
public class DeleteAllSelectedConversations {
    public ArrayList<Integer> conversations = new ArrayList<>();
}
