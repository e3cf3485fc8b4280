/*
 * Saves the app tint picked in a spinner to preferences, then calls recreate on the fragment's
 * context.
 */
package com.project.materialmessaging.fragments;

import android.view.View;
import android.widget.AdapterView;

import com.project.materialmessaging.utils.Preferences;

class AppTintItemSelectedListener implements AdapterView.OnItemSelectedListener {
    final AppTintSpinnerSetup outer;

    AppTintItemSelectedListener(AppTintSpinnerSetup outer) {
        this.outer = outer;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The spinner position indexes AppTint.values(), so the entries must be listed in the same
        // order as the enum constants.
        Preferences.AppTint appTint = Preferences.AppTint.values()[position];
        Preferences.sInstance.setAppTint(appTint);
        outer.fragment.mContext.recreate();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {}
}
