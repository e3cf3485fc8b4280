/*
 * Stores a spinner choice as the animation preference, then asks the fragment's context to apply
 * it by calling updateAnimation.
 */
package com.project.materialmessaging.fragments;

import android.view.View;
import android.widget.AdapterView;

import com.project.materialmessaging.utils.Preferences;

class AnimationItemSelectedListener implements AdapterView.OnItemSelectedListener {
    final AnimationSpinnerSetup outer;

    AnimationItemSelectedListener(AnimationSpinnerSetup outer) {
        this.outer = outer;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes Animation.values(), so position 2 selects the third constant; the
        // spinner entries must follow enum order or the wrong value is stored.
        Preferences.Animation animation = Preferences.Animation.values()[position];
        Preferences.sInstance.setAnimation(animation);
        outer.fragment.mContext.updateAnimation();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {}
}
