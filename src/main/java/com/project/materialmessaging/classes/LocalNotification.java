package com.project.materialmessaging.classes;

/**
 * EventBus event carrying a short message for the user; Messager shows it.
 */
public class LocalNotification {
    public final String mMessage;

    public LocalNotification(String message) {
        mMessage = message;
    }
}
