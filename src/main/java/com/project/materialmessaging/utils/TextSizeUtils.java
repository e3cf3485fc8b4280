package com.project.materialmessaging.utils;

import android.util.TypedValue;
import android.widget.TextView;

/**
 * Applies the text size chosen in settings (Preferences.TextSizeType) to a text view.
 */
public class TextSizeUtils {

    /**
     * Scales the view's current text size (from its layout or style) by the chosen size's
     * factor. Meant to be called once, from the view's constructor.
     */
    public static void adjustTextSize(TextView view) {
        float scale = Preferences.sInstance.getFontSize().scale();
        if (scale != 1.0f) {
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, view.getTextSize() * scale);
        }
    }
}
