/*
 * Copies the delivery-toast switch state into preferences and sets the label beside it to the
 * enable or disable string.
 */
package com.project.materialmessaging.fragments;

import android.widget.CompoundButton;

import com.project.materialmessaging.R;
import com.project.materialmessaging.utils.Preferences;

class DeliveryToastListener implements CompoundButton.OnCheckedChangeListener {
    final NavigationDrawerFragment fragment;

    DeliveryToastListener(NavigationDrawerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onCheckedChanged(CompoundButton view, boolean enable) {
        // The new checked state is stored first, and then the label is chosen from the same value.
        Preferences.sInstance.setDeliveryToast(enable);
        fragment.mDeliveryToastText.setText(enable ? fragment.getString(R.string.delivery_toast_enable) : fragment.getString(R.string.delivery_toast_disable));
    }
}
