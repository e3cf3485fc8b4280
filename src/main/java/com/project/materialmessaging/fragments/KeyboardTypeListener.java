/*
 * Maps the keyboard-type switch to a stored keyboard type and updates the label beside it.
 */
package com.project.materialmessaging.fragments;

import android.widget.CompoundButton;

import com.project.materialmessaging.R;
import com.project.materialmessaging.utils.Preferences;

class KeyboardTypeListener implements CompoundButton.OnCheckedChangeListener {
    final NavigationDrawerFragment fragment;

    KeyboardTypeListener(NavigationDrawerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onCheckedChanged(CompoundButton view, boolean enable) {
        // Checked stores the value from getSmileyKeyboard() and unchecked stores the value from
        // getSpaceKeyboard(); both are read from preferences at the moment of the change.
        Preferences.sInstance.setKeyboardType(enable ? Preferences.sInstance.getSmileyKeyboard() : Preferences.sInstance.getSpaceKeyboard());
        fragment.mKeyboardTypeText.setText(enable ? fragment.getString(R.string.keyboard_type_enable) : fragment.getString(R.string.keyboard_type_disable));
    }
}
