package com.project.materialmessaging.managers;

import android.app.Application;
import android.content.Context;

/**
 * Finds whether the device can lock the app with a fingerprint: a sensor is present and at least
 * one finger is enrolled. Any failure (no service, no permission) means no fingerprint system.
 */
class FingerprintCheckRunnable implements Runnable {

    final FingerprintManager manager;
    final Application application;

    FingerprintCheckRunnable(FingerprintManager manager, Application application) {
        this.manager = manager;
        this.application = application;
    }

    public void run() {
        boolean available = false;
        try {
            android.hardware.fingerprint.FingerprintManager fingerprints =
                    (android.hardware.fingerprint.FingerprintManager) application.getSystemService(Context.FINGERPRINT_SERVICE);
            available = fingerprints != null
                    && fingerprints.isHardwareDetected()
                    && fingerprints.hasEnrolledFingerprints();
        } catch (Throwable t) {
            manager.log("Fingerprint Service is not supported in the device: " + t);
        }
        manager.mIsFingerprintSystemAvailable = available;
        manager.log("Fingerprint system available: " + available);
    }
}
