package com.project.materialmessaging.managers;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager.AuthenticationCallback;
import android.hardware.fingerprint.FingerprintManager.AuthenticationResult;
import android.os.CancellationSignal;
import android.view.View;

import com.project.materialmessaging.Messager;
import com.project.materialmessaging.utils.AnimationUtils;

/**
 * Runs the fingerprint prompt while the main pager is hidden, and is the prompt's callback: a
 * recognised finger shows the pager again. Without a fingerprint system there is nothing to ask
 * for, so the pager is shown at once. Results arrive on the manager's main-thread handler.
 */
class FingerprintPromptRunnable extends AuthenticationCallback implements Runnable {

    private static final int FADE_IN_DURATION = 500;

    final FingerprintManager manager;
    final Messager activity;

    FingerprintPromptRunnable(FingerprintManager manager, Messager activity) {
        this.manager = manager;
        this.activity = activity;
    }

    public void run() {
        android.hardware.fingerprint.FingerprintManager fingerprints = null;
        if (manager.isFingerprintSystemAvailable()) {
            fingerprints = (android.hardware.fingerprint.FingerprintManager) activity.getSystemService(Context.FINGERPRINT_SERVICE);
        }
        if (fingerprints == null) {
            manager.log("Fingerprint Service is not supported in the device");
            showPager();
            return;
        }
        manager.log("Waiting for a fingerprint");
        fingerprints.authenticate(null, new CancellationSignal(), 0, this, manager.mHandler);
    }

    @Override
    public void onAuthenticationSucceeded(AuthenticationResult result) {
        manager.log(FingerprintManager.getEventStatusName(0));
        showPager();
    }

    /**
     * A finger that was read but not recognised; the sensor keeps listening.
     */
    @Override
    public void onAuthenticationFailed() {
        manager.log(FingerprintManager.getEventStatusName(-1));
    }

    @Override
    public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
        // A partial, dirty or too fast touch is a quality failure.
        manager.log(FingerprintManager.getEventStatusName(12) + ": " + helpString);
    }

    /**
     * The prompt has ended without a match. The pager stays hidden (the app stays locked) unless
     * the sensor itself is unusable, which counts as no fingerprint system.
     */
    @Override
    public void onAuthenticationError(int errorCode, CharSequence errString) {
        switch (errorCode) {
            case android.hardware.fingerprint.FingerprintManager.FINGERPRINT_ERROR_HW_UNAVAILABLE:
            case android.hardware.fingerprint.FingerprintManager.FINGERPRINT_ERROR_UNABLE_TO_PROCESS:
                manager.log(FingerprintManager.getEventStatusName(7) + ": " + errString);
                showPager();
                break;
            case android.hardware.fingerprint.FingerprintManager.FINGERPRINT_ERROR_TIMEOUT:
                manager.log(FingerprintManager.getEventStatusName(4) + ": " + errString);
                break;
            case android.hardware.fingerprint.FingerprintManager.FINGERPRINT_ERROR_CANCELED:
                manager.log(FingerprintManager.getEventStatusName(8) + ": " + errString);
                break;
            default:
                manager.log(FingerprintManager.getEventStatusName(-1) + ": " + errString);
        }
    }

    private void showPager() {
        manager.mHandler.post(new Runnable() {
            public void run() {
                activity.mMainViewPager.setVisibility(View.VISIBLE);
                AnimationUtils.fadeIn(activity.mMainViewPager, FADE_IN_DURATION);
            }
        });
    }
}
