package com.project.materialmessaging.managers;

import android.app.Application;
import android.util.Log;

/**
 * Stands in for the analytics service, which is not part of this build: it keeps the same calls
 * (init, then one sendEvent per user action) and writes each event to the log.
 */
public class AnalyticsManager {
    private static final String TAG = AnalyticsManager.class.getSimpleName();

    public static AnalyticsManager sInstance = new AnalyticsManager();

    public void init(Application application) {
        Log.d(TAG, "Analytics events are logged for " + application.getPackageName());
    }

    /**
     * Logs one event as category / action / label. Events sent before init are logged as well.
     */
    public void sendEvent(String category, String action, String label) {
        Log.d(TAG, "Event: " + category + " / " + action + " / " + label);
    }
}
