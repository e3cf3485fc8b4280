/*
 * Stand-in for the phone's SMS service choosing the sending subscription, which Robolectric's
 * SmsManager lacks (it throws "Sms is not supported"): a shadow answering the default one.
 */
package com.project.materialmessaging.phone;

import android.telephony.SmsManager;
import android.telephony.SubscriptionManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stands in for the phone's SMS service where SmsManager asks it which subscription sends: the
 * default SmsManager (no subscription of its own) answers the phone's default SMS subscription,
 * as a phone does, instead of throwing "Sms is not supported". Sending is ShadowSmsManager's.
 * Use with @Config(shadows = ...).
 */
@Implements(SmsManager.class)
public class PhoneSmsService extends ShadowSmsManager {
    @RealObject
    private SmsManager mManager;

    @Implementation
    protected int getSubscriptionId() {
        int own = ReflectionHelpers.getField(mManager, "mSubId");
        return own != SubscriptionManager.DEFAULT_SUBSCRIPTION_ID ? own : SubscriptionManager.getDefaultSmsSubscriptionId();
    }
}
