/*
 * An EditText that, in both constructors, takes the typeface TypefaceManager currently selects and
 * adjusts its text size. reset reapplies only the typeface, so calling it after the selection
 * changes updates the font.
 */
package com.project.materialmessaging.classes;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import com.project.materialmessaging.managers.TypefaceManager;
import com.project.materialmessaging.utils.TextSizeUtils;

public class RobotoEditText extends EditText {

    public RobotoEditText(Context context) {
        super(context);
        setTypeface(TypefaceManager.sInstance.getSelectedTypeface());
        TextSizeUtils.adjustTextSize(this);
    }

    public RobotoEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(TypefaceManager.sInstance.getSelectedTypeface());
        TextSizeUtils.adjustTextSize(this);
    }

    public void reset() {
        setTypeface(TypefaceManager.sInstance.getSelectedTypeface());
    }
}
