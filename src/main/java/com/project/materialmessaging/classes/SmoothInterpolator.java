package com.project.materialmessaging.classes;

import android.view.animation.Interpolator;

/**
 * A "viscous fluid" curve: a short ease-in, then an exponential glide to rest, so padding and
 * scroll changes blend in smoothly. The constructor takes the animation's duration in
 * milliseconds; the viscosity follows it (8 at 300 ms, bounded to 2..16), so the glide covers about
 * the same time whatever the length.
 */
public class SmoothInterpolator implements Interpolator {

    private final float mViscosity;
    private final float mNormalize;

    public SmoothInterpolator(int durationMilliseconds) {
        mViscosity = Math.max(2f, Math.min(16f, durationMilliseconds / 37.5f));
        mNormalize = 1f / fluid(1f);
    }

    private float fluid(float x) {
        x *= mViscosity;
        if (x < 1f) {
            return x - (1f - (float) Math.exp(-x));
        }
        float start = 0.36787944117f; // 1/e, the value reached at x = 1
        x = 1f - (float) Math.exp(1f - x);
        return start + x * (1f - start);
    }

    @Override
    public float getInterpolation(float input) {
        return fluid(input) * mNormalize;
    }
}
