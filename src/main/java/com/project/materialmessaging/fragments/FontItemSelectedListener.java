/*
 * Stores the font picked in a spinner and empties the conversations cache. It then schedules a
 * recreate of the fragment's context 250 ms later through FontRecreateRunnable.
 */
package com.project.materialmessaging.fragments;

import android.view.View;
import android.widget.AdapterView;

import com.project.materialmessaging.caches.ConversationsCache;
import com.project.materialmessaging.utils.Preferences;

class FontItemSelectedListener implements AdapterView.OnItemSelectedListener {
    final FontSpinnerSetup outer;

    FontItemSelectedListener(FontSpinnerSetup outer) {
        this.outer = outer;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes FontType.values(), so the spinner entries must follow enum order.
        Preferences.FontType fontType = Preferences.FontType.values()[position];
        Preferences.sInstance.setFontType(fontType);
        ConversationsCache.sInstance.clear();
        outer.fragment.mHandler.postDelayed(new FontRecreateRunnable(this), 250);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {}
}
