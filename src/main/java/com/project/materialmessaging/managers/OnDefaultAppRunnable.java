package com.project.materialmessaging.managers;

/**
 * Posted on the main thread when this app is the default messaging app.
 */
class OnDefaultAppRunnable implements Runnable {

    final DefaultMessagingAppStatusManager manager;
    final DefaultMessagingAppStatusManager.DefaultAppListener callback;

    OnDefaultAppRunnable(DefaultMessagingAppStatusManager manager,
                         DefaultMessagingAppStatusManager.DefaultAppListener callback) {
        this.manager = manager;
        this.callback = callback;
    }

    public void run() {
        callback.onDefaultApp();
    }
}
