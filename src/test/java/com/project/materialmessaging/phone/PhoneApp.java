package com.project.materialmessaging.phone;

import com.project.materialmessaging.MaterialMessagingApp;

/**
 * The app as a phone starts it: the phone's providers are there before MaterialMessagingApp's
 * onCreate runs.
 */
public class PhoneApp extends MaterialMessagingApp {
    @Override
    public void onCreate() {
        PhoneStandIns.install();
        super.onCreate();
    }
}
