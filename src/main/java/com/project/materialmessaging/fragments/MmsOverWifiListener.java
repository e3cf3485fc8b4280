/*
 * Stores the MMS-over-Wi-Fi switch state and updates its label. When the option is turned on and
 * the shown-dialog flag is false, it also posts the pro dialog 250 ms later.
 */
package com.project.materialmessaging.fragments;

import android.widget.CompoundButton;

import com.project.materialmessaging.R;
import com.project.materialmessaging.utils.Preferences;

class MmsOverWifiListener implements CompoundButton.OnCheckedChangeListener {
    final NavigationDrawerFragment fragment;

    MmsOverWifiListener(NavigationDrawerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onCheckedChanged(CompoundButton view, boolean enabled) {
        if (enabled && !Preferences.sInstance.getMmsOverWifiDialogShown()) {
            fragment.mHandler.postDelayed(new MmsOverWifiDialogRunnable(this), 250);
        }
        // The preference is saved whether or not the dialog is posted, so turning the option on
        // takes effect at once.
        Preferences.sInstance.setSprintMmsOverWifi(enabled);
        fragment.mMmsOverWifiText.setText(enabled ? fragment.getString(R.string.mms_over_wifi_enable) : fragment.getString(R.string.mms_over_wifi_disable));
    }
}
