package com.project.materialmessaging.classes;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that, while locked, ignores layout requests (e.g. from setting a new drawable), so
 * list rows do not re-layout when their images change.
 */
public class LockedImageView extends ImageView {
    private boolean mViewLocked = false;

    public LockedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void lock(boolean doLock) {
        mViewLocked = doLock;
    }

    @Override
    public void requestLayout() {
        if (!mViewLocked) {
            super.requestLayout();
        }
    }
}
