/*
 * A TextView that applies the typeface TypefaceManager currently selects and adjusts its text size
 * unless the adjustTextSize attribute is false. reset reapplies the typeface alone.
 */
package com.project.materialmessaging.classes;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

import com.project.materialmessaging.R;
import com.project.materialmessaging.managers.TypefaceManager;
import com.project.materialmessaging.utils.TextSizeUtils;

public class RobotoTextView extends TextView {



    public RobotoTextView(Context context, AttributeSet attrs) {
        super(context, attrs);


        setTypeface(TypefaceManager.sInstance.getSelectedTypeface());
        // load attributes
        TypedArray a = context.obtainStyledAttributes(
                attrs, R.styleable.RobotoTextView);

        // Size adjustment stays on when the attribute is absent.
        boolean adjustTextSize = a.getBoolean(R.styleable.RobotoTextView_adjustTextSize, true);

        if (adjustTextSize) {
            TextSizeUtils.adjustTextSize(this);
        }

        a.recycle();
    }

    /**
     * Text size stays as set at construction; only the typeface is refreshed from the current
     * selection.
     */
    public void reset() {
        setTypeface(TypefaceManager.sInstance.getSelectedTypeface());
    }


}
