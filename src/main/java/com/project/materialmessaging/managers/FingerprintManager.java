/*
 * Singleton that keeps a fingerprint-availability flag and launches the fingerprint prompt for the
 * main activity. init starts FingerprintCheckRunnable on the shared executor; the flag starts
 * false, and isFingerprintSystemAvailable returns whatever it holds when called. run hides the
 * main pager and hands the prompt to FingerprintPromptRunnable on the same executor.
 */
package com.project.materialmessaging.managers;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import com.project.materialmessaging.Messager;
import com.project.materialmessaging.utils.AnimationUtils;

public class FingerprintManager {
    Handler mHandler;
    public static FingerprintManager sInstance;
    boolean mIsFingerprintSystemAvailable;

    static {
        FingerprintManager.sInstance = new FingerprintManager();
    }

    private FingerprintManager() {
        this.mIsFingerprintSystemAvailable = false;
        // Bound to the main looper, so work posted here runs on the UI thread.
        this.mHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Any code not listed, negative ones included, maps to STATUS_AUTHENTIFICATION_FAILED.
     */
    static String getEventStatusName(int statusRaw) {
        String strEventType;
        switch (statusRaw) {
            case 0: {
                strEventType = "STATUS_AUTHENTIFICATION_SUCCESS";
                break;
            }
            case 7: {
                strEventType = "STATUS_SENSOR_ERROR";
                break;
            }
            case 100: {
                strEventType = "STATUS_AUTHENTIFICATION_PASSWORD_SUCCESS";
                break;
            }
            case 8: {
                strEventType = "STATUS_USER_CANCELLED";
                break;
            }
            case 4: {
                strEventType = "STATUS_TIMEOUT";
                break;
            }
            case 13: {
                strEventType = "STATUS_USER_CANCELLED_BY_TOUCH_OUTSIDE";
                break;
            }
            case 12: {
                strEventType = "STATUS_QUALITY_FAILED";
                break;
            }
            default: {
                strEventType = "STATUS_AUTHENTIFICATION_FAILED";
            }
        }
        return strEventType;
    }

    public void init(Application application) {
        ExecutorManager.mExecutor.execute(new FingerprintCheckRunnable(this, application));
    }

    public boolean isFingerprintSystemAvailable() {
        return this.mIsFingerprintSystemAvailable;
    }

    public void log(String message) {
        Log.d(FingerprintManager.class.getSimpleName(), message);
    }

    public void run(Messager activity) {
        // The catch only sees throwables raised here, from hiding the pager or submitting the
        // task; a failure inside FingerprintPromptRunnable happens on the executor thread and
        // never reaches it.
        try {
            activity.mMainViewPager.setVisibility(View.GONE);
            ExecutorManager.mExecutor.execute(new FingerprintPromptRunnable(this, activity));
        } catch (Throwable t) {
            log("Fingerprint Service is not supported in the device");
            // On failure the pager is made visible again and faded in, so the activity is not left
            // without it.
            activity.mMainViewPager.setVisibility(View.VISIBLE);
            AnimationUtils.fadeIn(activity.mMainViewPager, 500);
        }
    }
}
