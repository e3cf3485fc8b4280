package com.project.materialmessaging.fragments.classes;

/**
 * EventBus event posted when the user confirms sending mPayload.
 */
public class SendConfirm {
    public MessagePayload mPayload;
}
