/*
 * Copies the delivery-notification switch state into preferences and sets the label beside it to
 * the enable or disable string.
 */
package com.project.materialmessaging.fragments;

import android.widget.CompoundButton;

import com.project.materialmessaging.R;
import com.project.materialmessaging.utils.Preferences;

class DeliveryNotificationListener implements CompoundButton.OnCheckedChangeListener {
    final NavigationDrawerFragment fragment;

    DeliveryNotificationListener(NavigationDrawerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onCheckedChanged(CompoundButton view, boolean enable) {
        // Called on every checked-state change, including ones made by toggle() or setChecked(),
        // so the stored value tracks the switch.
        Preferences.sInstance.setDeliveryNotification(enable);
        fragment.mDeliveryNotificationText.setText(enable ? fragment.getString(R.string.delivery_notification_enable) : fragment.getString(R.string.delivery_notification_disable));
    }
}
