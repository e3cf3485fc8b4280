/*
 * A ViewPager page transformer that turns pages around a pivot below their bottom edge and fades
 * them by distance from the centre.
 */
package com.project.materialmessaging.classes;

import android.support.v4.view.ViewPager;
import android.view.View;

public class RotationPageTransformer implements ViewPager.PageTransformer {
    private int degrees;
    private float distanceToCentreFactor;
    private float minAlpha;


    public RotationPageTransformer(int degrees) {
        this(degrees, 0.7f);

    }
    /**
     *
     * @param degrees
     *            Max value: 180 (exclusive).
     */

    public RotationPageTransformer(int degrees, float minAlpha) {
        this.degrees = degrees;
        // Integer division halves degrees first: 45 gives tan(22°) / 2, about 0.20, so the pivot
        // sits about 0.2 page widths below the bottom edge.
        distanceToCentreFactor = (float) Math.tan(Math.toRadians(degrees / 2)) / 2.0f;
        this.minAlpha = minAlpha;

    }

    @Override
    public void transformPage(View view, float position) {
        int pageWidth = view.getWidth();
        int pageHeight = view.getHeight();
        view.setPivotX(pageWidth / 2.0f);
        view.setPivotY(pageHeight + pageWidth * distanceToCentreFactor);

        if (position < -1) {
            view.setRotation(0);
            view.setAlpha(0.0f);

        } else if (position <= 1) {// [-1,1]
            // The translation cancels the pager's sliding, so only the rotation moves the page.
            // With degrees 45, a page at 0.5 turns 135 × 0.5 = 67.5 degrees, and its alpha 1 − 0.5
            // / 3 ≈ 0.83 stays above the default 0.7.
            view.setTranslationX(-position * pageWidth);
            view.setRotation((180 - degrees) * position);
            view.setAlpha(Math.max(minAlpha, 1 - Math.abs(position) / 3f));


        } else { // (1,+Infinity]
            view.setRotation(0);
            view.setAlpha(0.0f);

        }
    }
}
