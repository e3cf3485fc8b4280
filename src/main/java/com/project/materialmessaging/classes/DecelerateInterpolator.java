package com.project.materialmessaging.classes;

import android.view.animation.Interpolator;

/**
 * Starts fast and slows down towards the end, 1 - (1 - t)^(2 f). The constructor takes the
 * animation's duration in milliseconds: longer animations get a stronger slow-down (f grows by 1
 * every 250 ms), so their tail stays visible without dragging short ones.
 */
public class DecelerateInterpolator implements Interpolator {

    static final float MILLISECONDS_PER_FACTOR = 250f;

    private final float mFactor;

    public DecelerateInterpolator(int durationMilliseconds) {
        mFactor = 1f + Math.max(0, durationMilliseconds) / MILLISECONDS_PER_FACTOR;
    }

    @Override
    public float getInterpolation(float input) {
        return (float) (1.0 - Math.pow(1.0 - input, 2 * mFactor));
    }
}
