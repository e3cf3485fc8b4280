package com.project.materialmessaging.fragments;

import android.view.View;
import android.widget.AdapterView;

import com.project.materialmessaging.utils.Preferences;

class AppTintItemSelectedListener implements AdapterView.OnItemSelectedListener {
    final NavigationDrawerFragment$65 outer;

    AppTintItemSelectedListener(NavigationDrawerFragment$65 outer) {
        this.outer = outer;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Positions must follow AppTint declaration order. updateTheme rebuilds the screen with the
        // new tint (it recreates the activity), the same path the theme spinner takes.
        Preferences.AppTint appTint = Preferences.AppTint.values()[position];
        Preferences.sInstance.setAppTint(appTint);
        ((NavigationListener) outer.fragment.mContext).updateTheme(false);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {}
}
