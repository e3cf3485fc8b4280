package com.project.materialmessaging;

import android.content.res.Resources;
import android.util.TypedValue;

/**
 * A contact row as the lists draw it: photo at the start, text after it. Its divider starts at the
 * text keyline, so it is inset by the photo's width and margins.
 */
public class ContactCard {
    /** 16dp margin + 40dp photo + 16dp gap: the text keyline of a row with a photo. */
    private static final int DIVIDER_PADDING_DP = 72;
    private static volatile int sDividerPaddingPx = -1;

    /**
     * The divider inset in pixels for this screen's density, computed once and then cached
     * (start-up computes it early on the shared executor).
     */
    public static int getDividerPaddingPx() {
        if (sDividerPaddingPx < 0) {
            sDividerPaddingPx = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    DIVIDER_PADDING_DP, Resources.getSystem().getDisplayMetrics()));
        }
        return sDividerPaddingPx;
    }
}
