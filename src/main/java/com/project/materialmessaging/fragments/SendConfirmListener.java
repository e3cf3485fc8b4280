/*
 * Copies the send-confirm switch state into preferences and sets the label beside it to the enable
 * or disable string.
 */
package com.project.materialmessaging.fragments;

import android.widget.CompoundButton;

import com.project.materialmessaging.R;
import com.project.materialmessaging.utils.Preferences;

class SendConfirmListener implements CompoundButton.OnCheckedChangeListener {
    final NavigationDrawerFragment fragment;

    SendConfirmListener(NavigationDrawerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onCheckedChanged(CompoundButton view, boolean enable) {
        // The string resource is picked from the same flag that was just stored.
        Preferences.sInstance.setSendConfirm(enable);
        fragment.mSendConfirmText.setText(enable ? fragment.getString(R.string.send_confirm_enable) : fragment.getString(R.string.send_confirm_disable));
    }
}
