/*
 * Answers whether this app is the default messaging app, either from the cached status or by
 * running DefaultAppCheckRunnable on the shared executor. requireCheck decides which path runs,
 * and onPause sets it so the first query after returning re-checks. Results reach callbacks
 * through a main-looper Handler. init must run before a query can raise the notification, because
 * that path reads mContext.
 */
package com.project.materialmessaging.managers;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.project.materialmessaging.R;
import com.project.materialmessaging.classes.LocalNotification;

import de.greenrobot.event.EventBus;

public class DefaultMessagingAppStatusManager {
    private Handler mHandler = new Handler(Looper.getMainLooper());
    Application mContext;
    public static DefaultMessagingAppStatusManager sInstance = new DefaultMessagingAppStatusManager();
    boolean status = false;
    boolean requireCheck = true;

    /** Called on the main thread when this app is the default messaging app. */
    public interface DefaultAppListener {
        void onDefaultApp();
    }

    /**
     * A default-app callback that also hears, on the main thread, when this app is not the
     * default.
     */
    public interface MessagingAppResult extends DefaultAppListener {
        void onNotDefaultApp();
    }

    /**
     * A null callback gets nothing, not even the notification. When the app is not the default, a
     * MessagingAppResult hears onNotDefaultApp; a plain listener gets no call, and the
     * want_to_be_default notification goes out on EventBus only if needsNotification is set.
     */
    final void processDefaultMessagingAppResult(DefaultAppListener callback, boolean needsNotification) {
        if (callback != null) {
            if (this.status) {
                this.mHandler.post(new OnDefaultAppRunnable(this, callback));
            } else if (callback instanceof MessagingAppResult) {
                this.mHandler.post(new OnNotDefaultAppRunnable(this, callback));
            } else if (needsNotification) {
                String localNotificationText = mContext.getString(R.string.want_to_be_default);
                EventBus.getDefault().post(new LocalNotification(localNotificationText));
            }
        }
    }

    public void init(Application application) {
        mContext = application;
    }

    public void isDefaultMessagingApp(final DefaultAppListener callback, final boolean needsNotification) {
        if (!requireCheck) {
            processDefaultMessagingAppResult(callback, needsNotification);

        } else {
            ExecutorManager.mExecutor.execute(new DefaultAppCheckRunnable(this, callback, needsNotification));
        }
    }

    /**
     * Passes no callback, so it only triggers a check when one is required.
     */
    public void onResume() {
        isDefaultMessagingApp(null, false);
    }

    public void onPause() {
        requireCheck = true;
    }
}
