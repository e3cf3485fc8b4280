/*
 * Stand-in for the phone's built-in providers, which Robolectric lacks: registers the provider
 * stand-ins of stubs/.../phone under the authorities a phone has them at.
 */
package com.project.materialmessaging.phone;

import org.robolectric.Robolectric;

/**
 * Registers the phone's providers that Robolectric lacks (stubs/.../phone) under their authorities,
 * as a phone has them. Call install() once per test (or at start) before the app touches them.
 */
public final class PhoneStandIns {

    private PhoneStandIns() {
    }

    public static void install() {
        Robolectric.setupContentProvider(SmsMmsProvider.class, "sms");
        Robolectric.setupContentProvider(SmsMmsProvider.class, "mms");
        Robolectric.setupContentProvider(SmsMmsProvider.class, "mms-sms");
        Robolectric.setupContentProvider(CarriersProvider.class, "telephony");
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsProvider.AUTHORITY);
    }
}
