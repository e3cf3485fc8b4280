/*
 * Static helpers for messages and media: reading attachment bytes from content URIs or web URLs,
 * shrinking and re-orienting images before sending, detecting MIME types, saving MMS parts to the
 * media store, showing a received vCard, and clearing or re-randomizing per-conversation colours.
 * decodeAttachment feeds getBytes or getBytesFromUrl into scaleIfImage, which writes a temp file
 * with writeToTempFile so rotateImageIfRequired can read EXIF data from a path. Slow work such as
 * colour resets and part saving runs on ExecutorManager's shared executor. The only state is the
 * static temp-file URI set by generateNewTempFileUri and returned by getCurrentTempFileUri.
 */
package com.project.materialmessaging.utils;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.webkit.URLUtil;

import com.google.common.io.ByteStreams;
import com.google.common.io.Closer;
import com.project.materialmessaging.Messager;
import com.project.materialmessaging.R;
import com.project.materialmessaging.classes.Contact;
import com.project.materialmessaging.classes.LocalNotification;
import com.project.materialmessaging.caches.ConversationsCache;
import com.project.materialmessaging.fragments.adapters.ConversationsAdapterWithCallbacks;
import com.project.materialmessaging.fragments.adapters.ThreadAdapter;
import com.project.materialmessaging.fragments.classes.MessageThread;
import com.project.materialmessaging.fragments.classes.NotifyConversationUpdated;
import com.project.materialmessaging.fragments.helpers.MmsViewProcessing;
import com.project.materialmessaging.managers.ConfigValuesManager;
import com.project.materialmessaging.managers.ExecutorManager;
import com.project.materialmessaging.mms.ContentType;

import de.greenrobot.event.EventBus;

import ezvcard.Ezvcard;
import ezvcard.VCard;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Random;

import org.apache.tika.config.TikaConfig;
import org.apache.tika.detect.Detector;
import org.apache.tika.io.TikaInputStream;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.mime.MediaType;

public class ResourceUtils {
    /**
     * One value for the whole process: each generateNewTempFileUri call replaces it, and
     * getCurrentTempFileUri returns the most recent one, or Uri.EMPTY before any call.
     */
    private static Uri mTempFileUri = Uri.EMPTY;

    /**
     * Runs on the shared executor. Only threads with at least one message are visited, newest
     * first; each one's stored colour is cleared and, if the thread is cached, its cached image is
     * rebuilt. A single NotifyConversationUpdated is posted after the whole walk.
     */
    public static void clearConversationColors(final Messager activity) {
        ExecutorManager.mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                activity.showProgress();

                Cursor cursor = activity.getContentResolver().query(
                        ConversationsAdapterWithCallbacks.sAllThreadsUri,
                        ConversationsAdapterWithCallbacks.ALL_THREADS_PROJECTION,
                        "message_count > 0",
                        null,
                        "date DESC");

                // A null cursor skips the loop, yet the update event is still posted and progress
                // is still hidden.
                while (cursor != null && cursor.moveToNext()) {
                    int id = cursor.getInt(cursor.getColumnIndex("_id"));
                    Preferences.sInstance.clearContactColor(id);

                    MessageThread mMessageThread = ConversationsCache.sInstance.get(id);
                    if (mMessageThread != null) {
                        ConversationsCache.sInstance.updateCachedConversationImage(activity, mMessageThread);
                    }
                }

                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }

                EventBus.getDefault().post(new NotifyConversationUpdated());
                activity.hideProgress();
            }
        });
    }

    /**
     * An empty URI string returns a zero-length array, not null. Strings that are network URLs or
     * start with "www" are downloaded; anything else is read through the content resolver. Both
     * paths then pass the bytes to scaleIfImage, so non-GIF images come back re-encoded.
     */
    public static byte[] decodeAttachment(Context context, Uri uri, String contentType) throws IOException {
        byte[] bytes = new byte[0];
        if (!TextUtils.isEmpty(uri.toString())) {
            if (URLUtil.isNetworkUrl(uri.toString()) || uri.toString().startsWith("www")) {
                bytes = getBytesFromUrl(uri.toString());
                bytes = scaleIfImage(context, bytes, contentType);
            } else {
                bytes = getBytes(context, uri);
                bytes = scaleIfImage(context, bytes, contentType);
            }
        }
        return bytes;
    }

    public static Uri generateNewTempFileUri(Context context) {
        // Inserts an empty row into the external images table; the returned URI, which the
        // resolver may give as null, is stored as-is and returned.
        mTempFileUri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
        return mTempFileUri;
    }

    /**
     * Reads the theme's actionBarSize as a pixel dimension truncated to int, with 0 when the theme
     * doesn't define it. The TypedArray is recycled in finally, even though the return happens
     * inside try.
     */
    public static int getActionBarHeight(Context context) {
        TypedArray sbSize = context.getTheme().obtainStyledAttributes(new int[]{android.R.attr.actionBarSize});
        try {
            return (int) sbSize.getDimension(0, 0);
        } finally {
            sbSize.recycle();
        }
    }

    /**
     * Loads the whole resource into memory. The Closer closes the stream in finally, so it is
     * released even when reading throws.
     */
    public static byte[] getBytes(Context context, Uri uri) throws IOException {
        AssetFileDescriptor fd = context.getContentResolver().openAssetFileDescriptor(uri, "r");
        byte[] ret = null;
        Closer closer = Closer.create();
        try {
            FileInputStream fileInputStream = closer.register(fd.createInputStream());
            ret = ByteStreams.toByteArray(fileInputStream);
        } finally {
            closer.close();
        }
        return ret;
    }

    /**
     * Fetches the full response body into memory. Connection or read errors propagate as
     * IOException after the stream is closed.
     */
    public static byte[] getBytesFromUrl(String WebURL) throws IOException {
        byte[] byteArray = null;

        Closer closer = Closer.create();
        try {
            URL url = new URL(WebURL);
            URLConnection conn = url.openConnection();
            InputStream inputStream = conn.getInputStream();
            inputStream = closer.register(inputStream);
            byteArray = ByteStreams.toByteArray(inputStream);
        } finally {
            closer.close();
        }
        return byteArray;
    }

    public static Uri getCurrentTempFileUri() {
        return mTempFileUri;
    }

    /**
     * Copies the list into a set, so duplicates collapse: ["555", "555", "777"] becomes {"555",
     * "777"}. The unchecked cast means a non-String element throws ClassCastException while
     * looping.
     */
    public static HashSet getHashTelephones(ArrayList telephones) {
        HashSet result = new HashSet();
        for (String phone : (ArrayList<String>) telephones) {
            result.add(phone);
        }
        return result;
    }

    /**
     * Tika's default detector combines the content bytes with the resource name as a hint, and the
     * result is a media type string such as image/jpeg.
     */
    public static String getMimeType(final String resourceName, byte[] data) throws IOException {
        TikaConfig tikaConfig = TikaConfig.getDefaultConfig();
        Detector detector = tikaConfig.getDetector();
        TikaInputStream in = TikaInputStream.get(data);

        Metadata metadata = new Metadata();
        metadata.add(Metadata.RESOURCE_NAME_KEY, resourceName);

        MediaType mediaType = detector.detect(in, metadata);

        return mediaType.toString();
    }

    public static int getResIdFromAttribute(final Context context, final int attr) {
        final TypedValue typedvalueattr = new TypedValue();
        // With resolveRefs true, a chain of attribute references is followed to the final value;
        // resourceId stays 0 when the attribute is missing or doesn't resolve to a resource.
        context.getTheme().resolveAttribute(attr, typedvalueattr, true);
        return typedvalueattr.resourceId;
    }

    /**
     * The multi-part and single-image checks are exclusive, but the video, audio and contact
     * checks are independent. One message can therefore start several saves, each posting its own
     * saving notification. Saves run on the shared executor, while the vCard dialog is built on
     * the calling thread.
     */
    public static void processMmsAttachmentSave(final Messager activity, final ArrayList parts) {
        if (MmsViewProcessing.isMultiPart(parts)) {
            EventBus.getDefault().post(new LocalNotification(activity.getString(R.string.single_saving_message)));
            ExecutorManager.mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    ArrayList<Uri> uris = MmsViewProcessing.getImagePartUris(parts);
                    ArrayList<String> mimes = MmsViewProcessing.getImagePartMimes(parts);

                    // Uris and mimes are paired by index, so both lists must list image parts in
                    // the same order and be the same length.
                    for (int n = 0; n < uris.size(); n++) {
                        MmsSaveUtils.insertImage(
                                activity,
                                activity.getString(R.string.app_name_up_case),
                                activity.getString(R.string.image_from_mms_message),
                                mimes.get(n),
                                uris.get(n));
                    }
                }
            });
        } else if (MmsViewProcessing.attachmentsContainsImage(parts)) {
            EventBus.getDefault().post(new LocalNotification(activity.getString(R.string.single_saving_message)));
            ExecutorManager.mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    MmsSaveUtils.insertImage(
                            activity,
                            activity.getString(R.string.app_name_up_case),
                            activity.getString(R.string.image_from_mms_message),
                            MmsViewProcessing.getImagePartMime(parts),
                            MmsViewProcessing.getImagePartUri(parts));
                }
            });
        }
        if (MmsViewProcessing.attachmentsContainsVideo(parts)) {
            EventBus.getDefault().post(new LocalNotification(activity.getString(R.string.single_saving_message)));
            ExecutorManager.mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    MmsSaveUtils.insertVideo(
                            activity,
                            activity.getString(R.string.saved_video_title),
                            activity.getString(R.string.image_from_mms_message),
                            MmsViewProcessing.getVideoPartMime(parts),
                            MmsViewProcessing.getVideoPartUri(parts));
                }
            });
        }
        if (MmsViewProcessing.attachmentsContainsAudio(parts)) {
            EventBus.getDefault().post(new LocalNotification(activity.getString(R.string.single_saving_message)));
            ExecutorManager.mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    MmsSaveUtils.insertAudio(
                            activity,
                            activity.getString(R.string.audio_from_mms_message),
                            MmsViewProcessing.getAudioPartMime(parts),
                            MmsViewProcessing.getAudioPartUri(parts));
                }
            });
        }
        if (MmsViewProcessing.attachmentsContainsContact(parts)) {
            processVCard(activity, parts);
        }
    }

    public static void processVCard(final Messager activity, final ArrayList parts) {
        try {
            final Uri contactPartUri = MmsViewProcessing.getContactPartUri(parts);
            InputStream contactStream = activity.getContentResolver().openInputStream(contactPartUri);
            VCard vcard;
            try {
                // Only the first vCard in the stream is used. An empty parse makes get(0) throw,
                // which the outer catch prints, so no dialog appears. The finally closes the
                // stream whichever way parsing ends.
                vcard = Ezvcard.parse(contactStream).all().get(0);
            } finally {
                contactStream.close();
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertDialog);
            builder.setMessage(String.format(
                    activity.getString(R.string.view_vcard),
                    vcard.getFormattedName().getValue()));
            builder.setPositiveButton(R.string.open_contact, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // The part is opened with text/vcard as its type, so a contacts-capable app
                    // can handle it.
                    ResourceUtils.viewUri(activity, contactPartUri, "text/vcard");
                    EventBus.getDefault().post(new LocalNotification(activity.getString(R.string.mms_vcard_opened)));
                }
            });

            builder.setNegativeButton(R.string.close, null);
            DialogUtils.createShow(builder);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same walk as clearConversationColors, but each thread's colour is cleared and a new random
     * one assigned with getContactColor(id, true).
     */
    public static void randomizeConversationColors(final Messager activity) {
        ExecutorManager.mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                activity.showProgress();

                Cursor cursor = activity.getContentResolver().query(
                        ConversationsAdapterWithCallbacks.sAllThreadsUri,
                        ConversationsAdapterWithCallbacks.ALL_THREADS_PROJECTION,
                        "message_count > 0",
                        null,
                        "date DESC");

                while (cursor != null && cursor.moveToNext()) {
                    int id = cursor.getInt(cursor.getColumnIndex("_id"));
                    Preferences.sInstance.clearContactColor(id);
                    // The colour this returns is unused here.
                    Preferences.sInstance.getContactColor(id, true);

                    MessageThread mMessageThread = ConversationsCache.sInstance.get(id);
                    if (mMessageThread != null) {
                        ConversationsCache.sInstance.updateCachedConversationImage(activity, mMessageThread);
                    }
                }

                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }

                EventBus.getDefault().post(new NotifyConversationUpdated());
                activity.hideProgress();
            }
        });

    }

    /**
     * Rotates about the origin, and createBitmap computes the new bounds, so 90 and 270 swap the
     * sides: a 400x300 bitmap becomes 300x400. Filtering is on for smoother output. The input
     * bitmap is left as it is.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, float rotationAngleDegree) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        Matrix mtx = new Matrix();
        mtx.postRotate(rotationAngleDegree);
        Bitmap rotatedBMP = Bitmap.createBitmap(bitmap, 0, 0, w, h, mtx, true);
        return rotatedBMP;
    }

    /**
     * Only 90°, 180° and 270° EXIF orientations are applied; mirrored and unknown values return
     * the photo unchanged. An empty path or any failure also returns the original photo.
     */
    public static Bitmap rotateImageIfRequired(Bitmap photo, String filePath) {
        try {
            Log.d(ResourceUtils.class.getSimpleName(), "EXIF File Path: " + filePath);
            if (!TextUtils.isEmpty(filePath)) {
                android.media.ExifInterface ei = new android.media.ExifInterface(filePath);
                // A missing orientation tag reads as ORIENTATION_NORMAL and falls through to the
                // default case.
                int orientation = ei.getAttributeInt(android.media.ExifInterface.TAG_ORIENTATION, android.media.ExifInterface.ORIENTATION_NORMAL);
                Log.d(ResourceUtils.class.getSimpleName(), "EXIF Orientation: " + orientation);
                switch (orientation) {
                    case android.media.ExifInterface.ORIENTATION_ROTATE_90:
                        return rotateBitmap(photo, 90);
                    case android.media.ExifInterface.ORIENTATION_ROTATE_180:
                        return rotateBitmap(photo, 180);
                    case android.media.ExifInterface.ORIENTATION_ROTATE_270:
                        return rotateBitmap(photo, 270);
                    default:
                        break;
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return photo;
    }

    /**
     * Only image types other than GIF are processed; other types are returned untouched. Limits
     * come from carrier config: maxMessageSize, maxImageWidth and maxImageHeight. EXIF orientation
     * is read from the original bytes, not the scaled bitmap, because ExifInterface here needs a
     * file path.
     */
    private static byte[] scaleIfImage(Context context, byte[] bytes, String contentType) throws IOException {
        if (ContentType.isImageType(contentType) && !contentType.equals(ContentType.IMAGE_GIF)) {
            final int maxWidth = ConfigValuesManager.sInstance.getCarrierConfigValues().getInt("maxImageWidth");
            final int maxHeight = ConfigValuesManager.sInstance.getCarrierConfigValues().getInt("maxImageHeight");
            Bitmap scaledBitmap = ViewUtils.scaleImageFromBytes(bytes, ConfigValuesManager.sInstance.getCarrierConfigValues().getInt("maxMessageSize"), maxWidth, maxHeight, contentType);

            // The temp file exists only to give rotateImageIfRequired a path, and it is deleted
            // right after. Its result from delete() is ignored.
            File tempFile = writeToTempFile(context, bytes);
            Bitmap scaleRotateBitmap = ResourceUtils.rotateImageIfRequired(scaledBitmap, tempFile.getAbsolutePath());
            tempFile.delete();

            // PNG input stays PNG; every other non-GIF image type, for example image/webp, is
            // re-encoded as JPEG.
            Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;
            if (contentType.equals(ContentType.IMAGE_PNG)) {
                compressFormat = Bitmap.CompressFormat.PNG;
            }
            bytes = ViewUtils.bitmapToBytes(scaleRotateBitmap, compressFormat);

            Log.d(ResourceUtils.class.getSimpleName(), "scaleIfImage() - scaled: " + scaledBitmap.getAllocationByteCount());
            Log.d(ResourceUtils.class.getSimpleName(), "scaleIfImage() - rotated: " + scaleRotateBitmap.getAllocationByteCount());
            Log.d(ResourceUtils.class.getSimpleName(), "scaleIfImage() - bytes: " + bytes.length);
        }
        return bytes;
    }

    /**
     * Delegates with the arguments reordered, so it applies to every non-GIF image type, not only
     * JPEG.
     */
    public static byte[] scaleIfJpeg(Context context, String contentType, byte[] bytes) throws IOException {
        return scaleIfImage(context, bytes, contentType);
    }

    public static ArrayList telephonesToContacts(ArrayList telephones) {
        ArrayList contacts = new ArrayList();
        // One Contact per string, in list order; duplicates are kept.
        for (String phone : (ArrayList<String>) telephones) {
            contacts.add(new Contact(phone));
        }
        return contacts;
    }

    public static void viewUri(final Messager activity, Uri uri, String contentType) {
        try {
            Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
            Log.d(ThreadAdapter.class.getSimpleName(), "Uri: " + uri.toString() + ", Type: " + contentType);
            intent.setDataAndType(
                    uri,
                    contentType);
            // NEW_TASK is set because the target runs in its own task. Read permission is granted
            // so the receiving app can open the content URI.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(intent);
        } catch (Exception e) {
            // A missing handler and any other launch failure post different messages, each
            // formatted with the content type.
            if (e instanceof ActivityNotFoundException) {
                EventBus.getDefault().post(new LocalNotification(String.format(activity.getString(R.string.no_applicaiton_error), contentType)));
            } else {
                EventBus.getDefault().post(new LocalNotification(String.format(activity.getString(R.string.not_supported_error), contentType)));
            }
        }
    }

    public static File writeToTempFile(Context context, byte[] bytes) throws IOException {
        Closer closer = Closer.create();
        // Named image.<random>.tmp in the app cache directory; the random part keeps two calls
        // from sharing a file. The caller owns the file and must delete it.
        String filename = context.getCacheDir() + "/image." + String.valueOf(Math.abs(new Random().nextLong())) + ".tmp";
        File file = new File(filename);

        try {
            ByteStreams.copy(
                    closer.register(new ByteArrayInputStream(bytes)),
                    closer.register(new FileOutputStream(file)));
        } finally {
            closer.close();
        }
        return file;
    }
}
