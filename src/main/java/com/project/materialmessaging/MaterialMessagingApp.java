/*
 * Application class that stores system services in static fields at startup and starts the app's
 * singleton managers in a fixed order. Other code reaches the services through the static getters,
 * which return null until onCreate has run. The partial wake lock is shared process-wide through
 * getWakeLock and releaseWakeLock, and a separate screen wake lock lights the display briefly. Two
 * pieces of startup work go to ExecutorManager's executor instead of the main thread, and the last
 * of them starts MmsPushService.
 */
package com.project.materialmessaging;

import android.app.Application;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.PowerManager;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.orm.SugarApp;
import com.project.materialmessaging.caches.ContactsCache;
import com.project.materialmessaging.caches.RecipientIdCache;
import com.project.materialmessaging.managers.AnalyticsManager;
import com.project.materialmessaging.managers.DefaultMessagingAppStatusManager;
import com.project.materialmessaging.managers.DraftsManager;
import com.project.materialmessaging.managers.ExecutorManager;
import com.project.materialmessaging.managers.FingerprintManager;
import com.project.materialmessaging.managers.MessageManager;
import com.project.materialmessaging.managers.SimManager;
import com.project.materialmessaging.managers.SquareManager;
import com.project.materialmessaging.managers.TypefaceManager;
import com.project.materialmessaging.mms.TransactionSettings;
import com.project.materialmessaging.utils.Preferences;

public class MaterialMessagingApp extends SugarApp {

    private static PowerManager.WakeLock mWakeLock;
    private static PowerManager.WakeLock mWakeScreen;
    private static PowerManager mPowerManager;
    private static Application mContext;
    private static TelephonyManager mTelephonyManager;
    private static ConnectivityManager mConnectivityManager;
    private static JobScheduler mJobScheduler;
    private static NotificationManager mNotificationManager;
    private static ClipboardManager mClipboard;

    public static ClipboardManager getClipboard() {
        return mClipboard;
    }

    public static ConnectivityManager getConnectivityManager() {
        return mConnectivityManager;
    }

    public static JobScheduler getJobScheduler() {
        return mJobScheduler;
    }



    public static NotificationManager getNotificationManager() {
        return mNotificationManager;
    }

    /**
     * An empty or missing line-1 number is replaced by an empty string before it is logged and
     * normalised by PhoneNumberUtils.
     */
    public static String getTelephoneNumber() {
        String phoneNumber = mTelephonyManager.getLine1Number();
        if (TextUtils.isEmpty(phoneNumber)) {
            phoneNumber = "";
        }
        Log.d(MaterialMessagingApp.class.getSimpleName(), phoneNumber);
        return PhoneNumberUtils.normalizeNumber(phoneNumber);

    }

    /**
     * Builds a new TransactionSettings from the application context on every call.
     */
    public static TransactionSettings getTransactionSettings() {
        return new TransactionSettings(mContext);
    }

    public static void getWakeLock() {
        mWakeLock.acquire();
    }

    public static PowerManager getmPowerManager() {
        return mPowerManager;
    }

    /**
     * The lock is not reference-counted, so one release frees it however many times getWakeLock
     * acquired it; isHeld stops a release of a lock that is not held.
     */
    public static void releaseWakeLock() {
        if (mWakeLock.isHeld()) {
            mWakeLock.release();
        }
    }

    public static void wakeScreen() {
        // Times out after 1000 ms, so no release call is needed.
        mWakeScreen.acquire(1000);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = this;
        mJobScheduler = (JobScheduler)getSystemService(Context.JOB_SCHEDULER_SERVICE);
        mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        mPowerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
        mWakeLock = mPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MMS Connectivity");
        mWakeScreen = getmPowerManager().newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK |
                PowerManager.ACQUIRE_CAUSES_WAKEUP, "Wake Screen");
        // Without this, every acquire would need its own matching release.
        mWakeLock.setReferenceCounted(false);
        mTelephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        mConnectivityManager = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
        mClipboard = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
        ExecutorManager.mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Called on the executor thread for its side effects only; the return value is
                // discarded.
                ContactCard.getDividerPaddingPx();
            }
        });

        RecipientIdCache.sInstance.init(this);
        FingerprintManager.sInstance.init(this);

        AnalyticsManager.sInstance.init(this);
        TypefaceManager.sInstance.init(this);
        ContactsCache.sInstance.init(this);
        // The callback initialises MessageManager again once SquareManager finishes, in addition
        // to the direct call further down.
        SquareManager.sInstance.init(this, new Runnable() {
            @Override
            public void run() {
                MessageManager.sInstance.init(MaterialMessagingApp.this);
            }
        });
        com.project.materialmessaging.managers.NotificationManager.sInstance.init(this);
        // Preferences is initialised after the notification manager's init but ahead of
        // updateQuickSendNotification and the managers below.
        Preferences.sInstance.init(this);
        com.project.materialmessaging.managers.NotificationManager.sInstance.updateQuickSendNotification();
        DraftsManager.sInstance.init(this);
        DefaultMessagingAppStatusManager.sInstance.init(this);
        MessageManager.sInstance.init(this);

        SimManager.sInstance.init(this);

        ExecutorManager.mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Submitted after every init call above has returned, so the service starts once
                // the managers are set up.
                MmsPushService.start(MaterialMessagingApp.this);
            }
        });
    }

}
