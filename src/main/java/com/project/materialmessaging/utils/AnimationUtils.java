package com.project.materialmessaging.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.Interpolator;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * View animations shared by the screens: fades, the send and attach button feedback, and the
 * animated list padding that follows the message editor. Listeners are called on the main thread
 * when the animation ends.
 */
public class AnimationUtils {

    /** Fade length when the caller gives none. */
    public static final int FADE_DURATION = 250;

    static final int BUTTON_DURATION = 150;

    /** Told when an animation has finished. */
    public interface OnAnimationCompleteListener {
        void animationComplete();
    }

    /** Told when an animation starts (used by an older thread listener). */
    public interface OnAnimationStartListener {
        void animationStart();
    }

    /** Told when a fade out has finished; the view is then fully transparent. */
    public interface FadeOutListener {
        void onFaded();
    }

    /**
     * The animation running on each view. Starting another one on the same view cancels it
     * first (its end callbacks still run, as for any cancelled animator).
     */
    private static final Map<View, Animator> sRunning = new WeakHashMap<>();

    private static void start(final View view, Animator animator) {
        Animator running = sRunning.remove(view);
        if (running != null) running.cancel();
        sRunning.put(view, animator);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (sRunning.get(view) == animation) sRunning.remove(view);
            }
        });
        animator.start();
    }

    private static Animator alpha(View view, float to, int duration, final Runnable endAction) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, View.ALPHA, view.getAlpha(), to);
        animator.setDuration(duration);
        if (endAction != null) {
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    endAction.run();
                }
            });
        }
        return animator;
    }

    /** Makes the view visible and fades it in over FADE_DURATION. */
    public static void fadeIn(View view, final OnAnimationCompleteListener listener) {
        fadeIn(view, FADE_DURATION, listener);
    }

    /** Makes the view visible and fades it in over the given milliseconds. */
    public static void fadeIn(View view, int duration) {
        fadeIn(view, duration, null);
    }

    private static void fadeIn(View view, int duration, final OnAnimationCompleteListener listener) {
        if (view == null) return;
        Animator running = sRunning.remove(view);
        if (running != null) running.cancel();
        view.setAlpha(0f);
        view.setVisibility(View.VISIBLE);
        start(view, alpha(view, 1f, duration, new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.animationComplete();
            }
        }));
    }

    /** Fades the view out; the listener usually hides it. */
    public static void fadeOut(View view, final FadeOutListener listener) {
        if (view == null) return;
        start(view, alpha(view, 0f, FADE_DURATION, new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onFaded();
            }
        }));
    }

    /** Fades the view out; the listener usually hides it. */
    public static void fadeOut(View view, final OnAnimationCompleteListener listener) {
        if (view == null) return;
        start(view, alpha(view, 0f, FADE_DURATION, new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.animationComplete();
            }
        }));
    }

    /**
     * Fades the message editor out while a message is handed over for sending. At the end
     * afterFade runs, then the listener; the editor comes back to full opacity once its text has
     * been cleared, or after one second at the latest (for example when the send was refused).
     */
    public static void fadeOutSend(final View editor, int duration, final Runnable afterFade,
                                   final FadeOutListener listener) {
        if (editor == null) return;
        start(editor, alpha(editor, 0f, duration, new Runnable() {
            @Override
            public void run() {
                if (afterFade != null) afterFade.run();
                if (listener != null) listener.onFaded();
                restoreWhenCleared(editor);
            }
        }));
    }

    private static void restoreWhenCleared(final View editor) {
        final boolean[] restored = {false};
        final TextWatcher[] watcher = new TextWatcher[1];
        final Runnable restore = new Runnable() {
            @Override
            public void run() {
                if (restored[0]) return;
                restored[0] = true;
                if (watcher[0] != null) ((TextView) editor).removeTextChangedListener(watcher[0]);
                start(editor, alpha(editor, 1f, BUTTON_DURATION, null));
            }
        };
        if (editor instanceof TextView) {
            if (((TextView) editor).length() == 0) {
                restore.run();
                return;
            }
            watcher[0] = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Removing the watcher inside its own callback is deferred to the next pass.
                    if (s.length() == 0) editor.post(restore);
                }
            };
            ((TextView) editor).addTextChangedListener(watcher[0]);
        }
        editor.postDelayed(restore, 1000);
    }

    /** Send pressed: the button shrinks and springs back. */
    public static void sendButtonAnimation(ImageView button, OnAnimationCompleteListener listener) {
        pulse(button, 0.7f, 0f, listener);
    }

    /**
     * Sending takes long: any button animation stops without its callbacks and the button returns
     * to its rest state (the caller then shows the progress child).
     */
    public static void sendButtonStopAnimation(ImageView button, OnAnimationCompleteListener listener) {
        if (button != null) {
            Animator running = sRunning.remove(button);
            if (running != null) {
                running.removeAllListeners();
                running.cancel();
            }
            button.setScaleX(1f);
            button.setScaleY(1f);
            button.setRotation(0f);
            button.setAlpha(1f);
        }
        if (listener != null) listener.animationComplete();
    }

    /** Attach pressed: the clip turns a quarter and shrinks slightly, then springs back. */
    public static void attachMms(ImageView button, OnAnimationCompleteListener listener) {
        pulse(button, 0.85f, 90f, listener);
    }

    /** Scales (and turns) the view to the given values and back to rest, as one animation. */
    private static void pulse(View view, float scale, float rotation,
                              final OnAnimationCompleteListener listener) {
        if (view == null) {
            if (listener != null) listener.animationComplete();
            return;
        }
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(view,
                PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, scale, 1f),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, scale, 1f),
                PropertyValuesHolder.ofFloat(View.ROTATION, 0f, rotation, 0f));
        animator.setDuration(2 * BUTTON_DURATION);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (listener != null) listener.animationComplete();
            }
        });
        start(view, animator);
    }

    /**
     * Animates one padding edge of a view, keeping the other three. Growing and shrinking can
     * take different times. A new animation replaces the running one.
     */
    public static class PaddingAnimator {

        /** The padding edge that is animated. */
        public enum Type {
            TOP, BOTTOM
        }

        final View mView;
        final Type mType;
        ValueAnimator mAnimator;

        public PaddingAnimator(View view, Type type) {
            mView = view;
            mType = type;
        }

        /**
         * Animates the edge from `from` to `to` px, over growDuration when it grows and
         * shrinkDuration when it shrinks. onStart runs before the first frame and onEnd after the
         * last (either may be null).
         */
        public void animate(int from, final int to, int growDuration, int shrinkDuration,
                            Interpolator interpolator, final Runnable onStart, final Runnable onEnd) {
            if (mAnimator != null) mAnimator.cancel();
            mAnimator = ValueAnimator.ofInt(from, to);
            mAnimator.setDuration(to >= from ? growDuration : shrinkDuration);
            if (interpolator != null) mAnimator.setInterpolator(interpolator);
            mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    setPadding((Integer) animation.getAnimatedValue());
                }
            });
            mAnimator.addListener(new AnimatorListenerAdapter() {
                boolean mCancelled;

                @Override
                public void onAnimationStart(Animator animation) {
                    if (onStart != null) onStart.run();
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    mCancelled = true;
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // A cancelled run leaves the edge to the animation that replaced it.
                    if (!mCancelled) setPadding(to);
                    if (onEnd != null) onEnd.run();
                }
            });
            mAnimator.start();
        }

        void setPadding(int value) {
            if (mType == Type.TOP) {
                mView.setPadding(mView.getPaddingLeft(), value, mView.getPaddingRight(),
                        mView.getPaddingBottom());
            } else {
                mView.setPadding(mView.getPaddingLeft(), mView.getPaddingTop(),
                        mView.getPaddingRight(), value);
            }
        }
    }
}
