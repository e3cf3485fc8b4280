/*
 * A shimmer text view that applies the typeface TypefaceManager currently selects and adjusts its
 * text size on construction; reset reapplies only the typeface.
 */
package com.project.materialmessaging.classes;

import android.content.Context;
import android.util.AttributeSet;

import com.project.materialmessaging.managers.TypefaceManager;
import com.project.materialmessaging.utils.TextSizeUtils;
import com.romainpiel.shimmer.ShimmerTextView;

public class SetDefaultTextView extends ShimmerTextView {

    public SetDefaultTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(TypefaceManager.sInstance.getSelectedTypeface());
        TextSizeUtils.adjustTextSize(this);
    }

    public void reset() {
        setTypeface(TypefaceManager.sInstance.getSelectedTypeface());
    }
}
