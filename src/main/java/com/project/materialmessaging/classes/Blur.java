package com.project.materialmessaging.classes;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Software blur of a bitmap: three passes of a box blur (a close stand-in for a gaussian blur)
 * over the rows and then the columns, each channel on its own. Runs on any thread.
 */
public class Blur {

    static final int PASSES = 3;

    /**
     * Returns a blurred copy of the bitmap; the input is left as it is. The radius is in pixels
     * (values below 1 give an unblurred copy). The context is not needed by the software path.
     */
    public static Bitmap fastblur(Context context, Bitmap source, int radius) {
        Bitmap bitmap = source.copy(Bitmap.Config.ARGB_8888, true);
        if (radius < 1) return bitmap;

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        int[] buffer = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        // Three box passes of radius r/3 blur about as much as one gaussian of radius r.
        int passRadius = Math.max(1, radius / PASSES);
        for (int pass = 0; pass < PASSES; pass++) {
            boxBlur(pixels, buffer, width, height, passRadius, true);
            boxBlur(buffer, pixels, width, height, passRadius, false);
        }

        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    /**
     * One box pass along rows (horizontal) or columns, from `in` to `out`. A running sum over a
     * window of 2r + 1 pixels keeps the cost independent of the radius; edges repeat the border
     * pixel.
     */
    static void boxBlur(int[] in, int[] out, int width, int height, int r, boolean horizontal) {
        int lines = horizontal ? height : width;
        int length = horizontal ? width : height;
        int step = horizontal ? 1 : width;
        int window = 2 * r + 1;

        for (int line = 0; line < lines; line++) {
            int start = horizontal ? line * width : line;
            int last = length - 1;
            long a = 0, red = 0, green = 0, blue = 0;
            for (int i = -r; i <= r; i++) {
                int p = in[start + clamp(i, last) * step];
                a += p >>> 24;
                red += (p >> 16) & 0xFF;
                green += (p >> 8) & 0xFF;
                blue += p & 0xFF;
            }
            for (int i = 0; i < length; i++) {
                out[start + i * step] = (int) (a / window) << 24 | (int) (red / window) << 16
                        | (int) (green / window) << 8 | (int) (blue / window);
                int leaving = in[start + clamp(i - r, last) * step];
                int entering = in[start + clamp(i + r + 1, last) * step];
                a += (entering >>> 24) - (leaving >>> 24);
                red += ((entering >> 16) & 0xFF) - ((leaving >> 16) & 0xFF);
                green += ((entering >> 8) & 0xFF) - ((leaving >> 8) & 0xFF);
                blue += (entering & 0xFF) - (leaving & 0xFF);
            }
        }
    }

    private static int clamp(int index, int last) {
        return index < 0 ? 0 : (index > last ? last : index);
    }
}
