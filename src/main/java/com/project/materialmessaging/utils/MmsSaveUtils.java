/*
 * Saves an MMS image, video or audio part to MediaStore. Each public method builds the column
 * values, shared ones from baseValues plus description and capture time for images and video. It
 * then passes them to insert together with the target collection. insert creates the row and
 * copies the part's bytes into it.
 */
package com.project.materialmessaging.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.google.common.io.ByteStreams;
import com.google.common.io.Closer;

import java.io.IOException;

/**
 * Copies MMS parts into the shared MediaStore collections, so they show in the gallery and music
 * apps. Runs synchronously; callers use the executor.
 */
public class MmsSaveUtils {

    public static void insertImage(Context context, String title, String description, String mimeType, Uri partUri) {
        ContentValues values = baseValues(title, mimeType);
        values.put(MediaStore.Images.Media.DESCRIPTION, description);
        // DATE_TAKEN is in milliseconds, unlike the date columns from baseValues, which are in
        // seconds.
        values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
        insert(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values, partUri);
    }

    public static void insertVideo(Context context, String title, String description, String mimeType, Uri partUri) {
        ContentValues values = baseValues(title, mimeType);
        values.put(MediaStore.Video.Media.DESCRIPTION, description);
        values.put(MediaStore.Video.Media.DATE_TAKEN, System.currentTimeMillis());
        insert(context, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values, partUri);
    }

    public static void insertAudio(Context context, String title, String mimeType, Uri partUri) {
        insert(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, baseValues(title, mimeType), partUri);
    }

    /**
     * DISPLAY_NAME appends the current milliseconds so that repeated saves of one title get
     * distinct names. For example, title "pic" at 1234567 ms gives "pic 1234567" with date columns
     * of 1234, because the division by 1000 yields seconds.
     */
    private static ContentValues baseValues(String title, String mimeType) {
        long now = System.currentTimeMillis();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, title + " " + now);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        values.put(MediaStore.MediaColumns.DATE_ADDED, now / 1000);
        values.put(MediaStore.MediaColumns.DATE_MODIFIED, now / 1000);
        return values;
    }

    /**
     * Inserts the row, then streams the part's bytes into it. A failed copy removes the row, so
     * no empty entry is left behind. Returns the new item or null.
     */
    private static Uri insert(Context context, Uri collection, ContentValues values, Uri partUri) {
        ContentResolver resolver = context.getContentResolver();
        Uri item = null;
        try {
            // A null result means the provider made no row, so there is nothing to remove.
            item = resolver.insert(collection, values);
            if (item == null) {
                Log.d(MmsSaveUtils.class.getSimpleName(), "MediaStore refused " + collection);
                return null;
            }
            // Closer closes every stream it registered, even when opening the output or the copy
            // throws. rethrow passes an IOException or RuntimeException on to the outer catch.
            Closer closer = Closer.create();
            try {
                ByteStreams.copy(closer.register(resolver.openInputStream(partUri)),
                        closer.register(resolver.openOutputStream(item)));
            } catch (Throwable e) {
                throw closer.rethrow(e);
            } finally {
                closer.close();
            }
            // An IOException from closing also reaches the outer catch, so the row is deleted even
            // after a completed copy.
            return item;
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            if (item != null) {
                resolver.delete(item, null, null);
            }
            return null;
        }
    }
}
