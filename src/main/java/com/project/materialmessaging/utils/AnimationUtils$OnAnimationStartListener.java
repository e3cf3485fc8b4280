package com.project.materialmessaging.utils;

/**
 * Told when an animation starts (used by an older thread listener).
 */
public interface AnimationUtils$OnAnimationStartListener {
    void animationStart();
}
