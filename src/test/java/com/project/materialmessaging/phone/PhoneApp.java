/*
 * Stand-in for the app as a phone starts it: Robolectric starts MaterialMessagingApp on a device
 * without the phone's providers, so this application class installs their stand-ins first.
 */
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
