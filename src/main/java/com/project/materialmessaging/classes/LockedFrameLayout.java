/*
 * A FrameLayout that can freeze its size and child positions. While locked, it skips child layout
 * and reports the width and height recorded at its first layout change instead of measuring.
 */
package com.project.materialmessaging.classes;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class LockedFrameLayout extends FrameLayout implements View.OnLayoutChangeListener {
    private boolean mViewLocked = false;

    private int mFinalViewHeight = -1;
    private int mFinalViewWidth = -1;

    public LockedFrameLayout(Context context) {
        this(context, null);
        init();
    }

    public LockedFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        init();
    }

    public LockedFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        addOnLayoutChangeListener(this);
    }

    public void lock(boolean doLock) {
        mViewLocked = doLock;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (!mViewLocked) {
            super.onLayout(changed, left, top, right, bottom);
        }
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // The size is recorded only at the first layout change after construction, so later size
        // changes do not alter what a locked view reports.
        removeOnLayoutChangeListener(this); //call only once on layout change
        mFinalViewHeight = bottom - top;
        mFinalViewWidth = right - left;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // When locked, children are neither measured nor laid out, and the stored size stays -1
        // until the first layout change has happened.
        if (!mViewLocked) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            setMeasuredDimension(mFinalViewWidth, mFinalViewHeight);
        }

    }


}
