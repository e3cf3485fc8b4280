package com.project.materialmessaging.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.TypedValue;
import android.view.View;

import java.io.ByteArrayOutputStream;

/**
 * Unit conversion, view snapshots and the bitmap scaling used for MMS attachments.
 */
public class ViewUtils {

    /** JPEG quality used when images are encoded for sending. */
    static final int JPEG_QUALITY = 90;

    /** Each pass of the size loop shrinks both sides to this share. */
    static final float SHRINK_STEP = 0.8f;

    public static int dipToPixels(Context context, float dip) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip,
                context.getResources().getDisplayMetrics()));
    }

    /**
     * Scales the bitmap to fit inside width x height, keeping its proportions. A zero or negative
     * bound keeps its size. A mutable bitmap always gives a new one, so the caller may recycle it.
     */
    public static Bitmap getResizedBitmap(Bitmap bitmap, int width, int height) {
        if (bitmap == null) return bitmap;
        float scale = width <= 0 || height <= 0 ? 1 : Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
        int newWidth = Math.max(1, Math.round(bitmap.getWidth() * scale));
        int newHeight = Math.max(1, Math.round(bitmap.getHeight() * scale));
        return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
    }

    /**
     * Shrinks the bitmap until it fits inside maxWidth x maxHeight and its JPEG encoding is below
     * maxBytes (bounds of zero or less are ignored). The input is recycled when a smaller copy
     * replaces it.
     */
    public static Bitmap scaleImageFromImage(Bitmap bitmap, int maxBytes, int maxWidth, int maxHeight) {
        return scale(bitmap, maxBytes, maxWidth, maxHeight, Bitmap.CompressFormat.JPEG);
    }

    /**
     * Decodes image bytes at the smallest power-of-two sample size that still covers
     * maxWidth x maxHeight, then shrinks as scaleImageFromImage does, measuring the size in the
     * format the image will be sent in (PNG stays PNG, anything else is JPEG).
     */
    public static Bitmap scaleImageFromBytes(byte[] bytes, int maxBytes, int maxWidth, int maxHeight,
                                             String contentType) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        if (maxWidth > 0 && maxHeight > 0) {
            while (bounds.outWidth / (options.inSampleSize * 2) >= maxWidth
                    && bounds.outHeight / (options.inSampleSize * 2) >= maxHeight) {
                options.inSampleSize *= 2;
            }
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        Bitmap.CompressFormat format = "image/png".equalsIgnoreCase(contentType)
                ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
        return scale(bitmap, maxBytes, maxWidth, maxHeight, format);
    }

    private static Bitmap scale(Bitmap bitmap, int maxBytes, int maxWidth, int maxHeight,
                                Bitmap.CompressFormat format) {
        if (bitmap == null) return null;
        Bitmap result = bitmap;
        if (maxWidth > 0 && maxHeight > 0
                && (result.getWidth() > maxWidth || result.getHeight() > maxHeight)) {
            result = replace(result, getResizedBitmap(result, maxWidth, maxHeight));
        }
        if (maxBytes > 0) {
            // Bounded: a 1x1 bitmap cannot shrink any further.
            while (bitmapToBytes(result, format).length > maxBytes
                    && result.getWidth() > 1 && result.getHeight() > 1) {
                int width = Math.max(1, (int) (result.getWidth() * SHRINK_STEP));
                int height = Math.max(1, (int) (result.getHeight() * SHRINK_STEP));
                result = replace(result, Bitmap.createScaledBitmap(result, width, height, true));
            }
        }
        return result;
    }

    private static Bitmap replace(Bitmap old, Bitmap replacement) {
        if (replacement != old) old.recycle();
        return replacement;
    }

    public static byte[] bitmapToBytes(Bitmap bitmap, Bitmap.CompressFormat format) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(format, JPEG_QUALITY, stream);
        return stream.toByteArray();
    }

    /**
     * Draws the whole view, as laid out now, into a new bitmap (at least 1x1 px, so a view that
     * has not been laid out yet gives an empty image rather than an error).
     */
    public static Bitmap loadFullBitmapFromView(View view) {
        int width = Math.max(1, view.getWidth());
        int height = Math.max(1, view.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        return bitmap;
    }
}
