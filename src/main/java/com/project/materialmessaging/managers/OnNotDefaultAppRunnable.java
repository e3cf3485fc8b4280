package com.project.materialmessaging.managers;

/**
 * Posted on the main thread when this app is not the default messaging app and the callback
 * wants to hear about it (a MessagingAppResult), instead of the want_to_be_default notice.
 */
class OnNotDefaultAppRunnable implements Runnable {

    final DefaultMessagingAppStatusManager manager;
    final DefaultMessagingAppStatusManager.DefaultAppListener callback;

    OnNotDefaultAppRunnable(DefaultMessagingAppStatusManager manager,
                            DefaultMessagingAppStatusManager.DefaultAppListener callback) {
        this.manager = manager;
        this.callback = callback;
    }

    public void run() {
        ((DefaultMessagingAppStatusManager.MessagingAppResult) callback).onNotDefaultApp();
    }
}
