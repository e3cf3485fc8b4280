package com.project.materialmessaging.managers;

/**
 * A default-app callback that also hears, on the main thread, when this app is not the default.
 */
public interface DefaultMessagingAppStatusManager$MessagingAppResult extends DefaultMessagingAppStatusManager.DefaultAppListener {
    void onNotDefaultApp();
}
