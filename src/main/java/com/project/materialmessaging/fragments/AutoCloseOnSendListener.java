/*
 * Copies the auto-close-on-send switch state into preferences and sets the text beside the switch
 * to the matching enable or disable string.
 */
package com.project.materialmessaging.fragments;

import android.widget.CompoundButton;

import com.project.materialmessaging.R;
import com.project.materialmessaging.utils.Preferences;

class AutoCloseOnSendListener implements CompoundButton.OnCheckedChangeListener {
    final NavigationDrawerFragment fragment;

    AutoCloseOnSendListener(NavigationDrawerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onCheckedChanged(CompoundButton view, boolean enabled) {
        // Runs on every checked-state change, whether it comes from a tap or from a programmatic
        // toggle().
        Preferences.sInstance.setAutoCloseOnSend(enabled);
        fragment.mAutoCloseOnSendText.setText(enabled ? fragment.getString(R.string.auto_close_on_send_enable) : fragment.getString(R.string.auto_close_on_send_disable));
    }
}
