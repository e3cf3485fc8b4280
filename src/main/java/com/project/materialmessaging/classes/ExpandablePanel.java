/*
 * A LinearLayout that clips one child, the content, to a collapsed height and lets a second child,
 * the handle, animate it between that height and its full natural height on each click. The
 * constructor reads the child ids, collapsed height and duration from XML attributes.
 * onFinishInflate resolves both children and shrinks the content, and onMeasure records the
 * content height that the toggle later expands to. The expanded flag, both heights and the
 * listener are shared between the click handler and the animation.
 */
package com.project.materialmessaging.classes;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;

import com.project.materialmessaging.R;

public class ExpandablePanel extends LinearLayout {
    boolean mExpanded = false;
    int mCollapsedHeight = 0;
    int mContentHeight = 0;
    int mAnimationDuration = 0;
    private final int mHandleId;
    private final int mContentId;
    View mHandle;
    View mContent;

    public ExpandablePanel(final Context context) {
        this(context, null);
    }

    public ExpandablePanel(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.ExpandablePanel, 0, 0);

        mCollapsedHeight = (int) a.getDimension(R.styleable.ExpandablePanel_collapsedHeight, 0.0f);

        // Defaults to 500 when the attribute is absent; it becomes the animation's duration, which
        // Animation counts in milliseconds.
        mAnimationDuration = a.getInteger(R.styleable.ExpandablePanel_animationDuration, 500);

        // A resource id of 0 means the attribute was not set, so inflation fails here unless both
        // the handle id and the content id are given.
        int handleId = a.getResourceId(R.styleable.ExpandablePanel_handle, 0);
        if (handleId == 0) {
            throw new IllegalArgumentException(
                    "The handle attribute is required and must refer "
                            + "to a valid child.");
        }

        int contentId = a.getResourceId(R.styleable.ExpandablePanel_content, 0);
        if (contentId == 0) {
            throw new IllegalArgumentException(
                    "The content attribute is required and must refer "
                            + "to a valid child.");
        }

        mHandleId = handleId;
        mContentId = contentId;

        a.recycle();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Children exist only after inflation, so the ids kept by the constructor are resolved
        // here rather than there.
        mHandle = findViewById(mHandleId);
        if (mHandle == null) {
            throw new IllegalArgumentException(
                    "The handle attribute is must refer to an"
                            + " existing child.");
        }

        mContent = findViewById(mContentId);
        if (mContent == null) {
            throw new IllegalArgumentException(
                    "The content attribute must refer to an"
                            + " existing child.");
        }

        // Starts the content at the collapsed height, matching mExpanded being false.
        ViewGroup.LayoutParams lp = mContent.getLayoutParams();
        lp.height = mCollapsedHeight;
        mContent.setLayoutParams(lp);

        mHandle.setOnClickListener(new PanelToggler());
    }

    @Override
    protected void onMeasure(final int pWidthMeasureSpec,
                             final int pHeightMeasureSpec) {
        // Measuring with an unconstrained height yields the content's full natural height, which
        // the expand animation grows to. The handle is hidden when that height is already below
        // the collapsed height, since there is nothing to reveal.
        mContent.measure(pWidthMeasureSpec, MeasureSpec.UNSPECIFIED);
        mContentHeight = mContent.getMeasuredHeight();
        if (mContentHeight < mCollapsedHeight) {
            mHandle.setVisibility(View.GONE);
        } else {
            mHandle.setVisibility(View.VISIBLE);
        }
        super.onMeasure(pWidthMeasureSpec, pHeightMeasureSpec);
    }

    public void setAnimationDuration(final int pAnimationDuration) {
        mAnimationDuration = pAnimationDuration;
    }

    /**
     * Only stores the value for later measures and toggles; the content's current layout height is
     * not changed here.
     */
    public void setCollapsedHeight(final int pCollapsedHeight) {
        mCollapsedHeight = pCollapsedHeight;
    }

    public void setOnExpandListener(final OnExpandListener pOnExpandListener) {
        mListener = pOnExpandListener;
    }

    /**
     * A no-op default, so the toggle can call the listener without checking for one.
     */
    OnExpandListener mListener = new DefaultOnExpandListener();

    public interface OnExpandListener {
        void onCollapse(View pHandle, View pContent);

        void onExpand(View pHandle, View pContent);
    }

    class DefaultOnExpandListener implements OnExpandListener {
        @Override
        public void onCollapse(final View pHandle, final View pContent) {
        }

        @Override
        public void onExpand(final View pHandle, final View pContent) {
        }
    }

    class PanelToggler implements OnClickListener {
        @Override
        public void onClick(final View pView) {
            Animation a;
            // The listener is told before the animation starts. The flag flips at once, so the
            // next click picks the other direction even while this animation runs.
            if (mExpanded) {
                a = new ExpandAnimation(mContentHeight, mCollapsedHeight);
                mListener.onCollapse(mHandle, mContent);
            } else {
                a = new ExpandAnimation(mCollapsedHeight, mContentHeight);
                mListener.onExpand(mHandle, mContent);
            }

            a.setDuration(mAnimationDuration);
            mContent.startAnimation(a);
            mExpanded = !mExpanded;

        }
    }

    /**
     * Sets the content's layout height on every frame, moving linearly with the interpolated time.
     * From 100 to 300 the delta is 200, so at time 0.5 the height is 100 + 200 × 0.5 = 200.
     */
    class ExpandAnimation extends Animation {
        private final int mStartHeight;
        private final int mDeltaHeight;

        public ExpandAnimation(final int pStartHeight,
                               final int pEndHeight) {
            mStartHeight = pStartHeight;
            mDeltaHeight = pEndHeight - pStartHeight;
        }

        @Override
        protected void applyTransformation(final float pInterpolatedTime,
                                           final Transformation pTransformation) {
            ViewGroup.LayoutParams lp = mContent.getLayoutParams();
            lp.height = (int) (mStartHeight + mDeltaHeight * pInterpolatedTime);
            mContent.setLayoutParams(lp);
        }

        @Override
        public boolean willChangeBounds() {
            return true;
        }
    }
}
