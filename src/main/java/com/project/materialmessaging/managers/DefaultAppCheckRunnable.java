/*
 * Writes the check's outcome straight into the shared manager's fields, so the manager's mContext
 * must be set before run executes.
 */
package com.project.materialmessaging.managers;

import android.provider.Telephony;
import android.util.Log;

/**
 * The background check: compares the system's default SMS package with this app's package,
 * stores the answer, clears requireCheck and hands the result on.
 */
class DefaultAppCheckRunnable implements Runnable {

    final DefaultMessagingAppStatusManager manager;
    final DefaultMessagingAppStatusManager.DefaultAppListener callback;
    final boolean needsNotification;

    DefaultAppCheckRunnable(DefaultMessagingAppStatusManager manager,
                            DefaultMessagingAppStatusManager.DefaultAppListener callback,
                            boolean needsNotification) {
        this.manager = manager;
        this.callback = callback;
        this.needsNotification = needsNotification;
    }

    public void run() {
        String defaultSmsPackage = Telephony.Sms.getDefaultSmsPackage(manager.mContext);
        // A null default package, as when no default is set, compares unequal rather than
        // throwing, so status becomes false.
        manager.status = manager.mContext.getPackageName().equals(defaultSmsPackage);
        manager.requireCheck = false;
        Log.d(DefaultMessagingAppStatusManager.class.getSimpleName(),
                "Default SMS app: " + defaultSmsPackage + ", this app is default: " + manager.status);
        // status and requireCheck are updated first, so the manager already holds the fresh result
        // when it reacts.
        manager.processDefaultMessagingAppResult(callback, needsNotification);
    }
}
