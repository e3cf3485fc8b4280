/*
 * Copies the privacy-mode switch state into preferences and sets the label beside it to the enable
 * or disable string.
 */
package com.project.materialmessaging.fragments;

import android.widget.CompoundButton;

import com.project.materialmessaging.R;
import com.project.materialmessaging.utils.Preferences;

class PrivacyModeListener implements CompoundButton.OnCheckedChangeListener {
    final NavigationDrawerFragment fragment;

    PrivacyModeListener(NavigationDrawerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onCheckedChanged(CompoundButton view, boolean enable) {
        // Runs for every checked-state change, so the delayed toggle() from a row tap lands here
        // too.
        Preferences.sInstance.setPrivacyMode(enable);
        fragment.mPrivacyModeText.setText(enable ? fragment.getString(R.string.privacy_mode_enable) : fragment.getString(R.string.privacy_mode_disable));
    }
}
