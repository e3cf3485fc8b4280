package com.project.materialmessaging.managers;

import android.os.Bundle;

/**
 * The carrier's MMS configuration: the bundle of SmsManager.getCarrierConfigValues() for the
 * chosen SIM, completed with the defaults of LoadCarrierConfigRunnable. It is read on first use
 * (and warmed up by SimManager.init on the shared executor).
 */
public class ConfigValuesManager {
    public static ConfigValuesManager sInstance = new ConfigValuesManager();

    /**
     * True when the carrier gave its own values; SprintUtils falls back to legacy MMS otherwise.
     */
    public volatile boolean systemValuesAvailable = false;
    Bundle carrierConfigValues = new Bundle();
    private boolean mLoaded = false;

    /**
     * The carrier values, read through LoadCarrierConfigRunnable the first time they are asked for.
     */
    public synchronized Bundle getCarrierConfigValues() {
        if (!mLoaded) {
            mLoaded = true;
            new LoadCarrierConfigRunnable(this).run();
        }
        return carrierConfigValues;
    }

    void addIfMissing(String key, int value) {
        if (!carrierConfigValues.containsKey(key)) {
            carrierConfigValues.putInt(key, value);
        }
    }

    void addIfMissing(String key, boolean value) {
        if (!carrierConfigValues.containsKey(key)) {
            carrierConfigValues.putBoolean(key, value);
        }
    }

    void addIfMissing(String key, String value) {
        if (!carrierConfigValues.containsKey(key)) {
            carrierConfigValues.putString(key, value);
        }
    }
}
