package com.project.materialmessaging.caches;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Telephony;
import android.text.TextUtils;
import android.util.Log;

import com.project.materialmessaging.classes.Contact;
import com.project.materialmessaging.fragments.callbacks.RetrieveConversation;
import com.project.materialmessaging.fragments.classes.MessageThread;
import com.project.materialmessaging.managers.ExecutorManager;
import com.project.materialmessaging.utils.Preferences;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps one MessageThread per thread id: its recipients (recipient_ids of
 * content://mms-sms/conversations through RecipientIdCache and ContactsCache), its name, and its
 * picture (the contact photo, or the thread colour with the name's initial). Reads run on the
 * shared executor and answers come back on the main thread.
 */
public class ConversationsCache {

    public static ConversationsCache sInstance = new ConversationsCache();

    /** Edge of a conversation picture in pixels. */
    static final int IMAGE_SIZE = 160;

    private static final Uri THREADS = Telephony.Threads.CONTENT_URI.buildUpon()
            .appendQueryParameter("simple", "true").build();
    private static final String[] PROJECTION = {
            Telephony.Threads._ID, Telephony.Threads.RECIPIENT_IDS, Telephony.Threads.MESSAGE_COUNT
    };

    public interface BitmapCallback {
        void bitmapLoaded(Bitmap bitmap);
    }

    public interface ConversationCallback {
        void conversationRetrieved(MessageThread thread);
    }

    private final Map<Integer, MessageThread> mThreads = new ConcurrentHashMap<>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * The cached thread, or null when it has not been read yet.
     */
    public MessageThread get(int threadId) {
        return mThreads.get(threadId);
    }

    public void clear() {
        mThreads.clear();
    }

    public void clear(int threadId) {
        mThreads.remove(threadId);
    }

    /**
     * Reads the thread again from the provider, caches it and hands it over.
     */
    public void getFresh(final Context context, final long threadId, final ConversationCallback callback) {
        ExecutorManager.mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final MessageThread thread = readThread(context, (int) threadId);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.conversationRetrieved(thread);
                    }
                });
            }
        });
    }

    public void getFresh(Context context, int threadId, final RetrieveConversation callback) {
        getFresh(context, (long) threadId, new ConversationCallback() {
            @Override
            public void conversationRetrieved(MessageThread thread) {
                callback.onConversationRetrieved(thread);
            }
        });
    }

    /**
     * The thread's recipients from the provider; a thread the provider does not have comes back
     * with no recipients. The result replaces the cached one.
     */
    MessageThread readThread(Context context, int threadId) {
        MessageThread thread = new MessageThread();
        thread.id = threadId;
        thread.type = MessageThread.Type.EXISTING_THREAD;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(THREADS, PROJECTION,
                    Telephony.Threads._ID + " = ?", new String[]{String.valueOf(threadId)}, null);
            if (cursor != null && cursor.moveToFirst()) {
                for (String address : RecipientIdCache.sInstance.getAddresses(cursor.getString(1))) {
                    thread.contacts.add(ContactsCache.sInstance.getSync(context, address));
                }
                thread.messageCount = cursor.getInt(2);
            }
        } catch (Exception e) {
            Log.w(ConversationsCache.class.getSimpleName(), "Thread " + threadId + " unreadable", e);
        } finally {
            if (cursor != null) cursor.close();
        }
        processNameFromContacts(thread);
        MessageThread cached = mThreads.get(threadId);
        if (cached != null && cached.getTelephones().equals(thread.getTelephones())) {
            thread.conversationImage = cached.conversationImage;
        }
        mThreads.put(threadId, thread);
        return thread;
    }

    /**
     * The thread's name: its recipients' names joined by ", ", e.g. "Ann, Bob".
     */
    public void processNameFromContacts(MessageThread thread) {
        ArrayList<String> names = new ArrayList<>();
        for (Contact contact : thread.contacts) names.add(contact.getName());
        thread.name = TextUtils.join(", ", names);
    }

    /**
     * Draws the thread's picture again (e.g. after its colour changed) into the cached thread.
     */
    public void updateCachedConversationImage(final Context context, final MessageThread thread) {
        final MessageThread cached = mThreads.get(thread.id);
        if (cached == null) return;
        ExecutorManager.mImageRetriever.execute(new Runnable() {
            @Override
            public void run() {
                cached.conversationImage = new BitmapDrawable(context.getResources(), drawImage(context, cached));
            }
        });
    }

    /**
     * Sets thread.conversationImage (and the cached thread's) and hands the bitmap over on the
     * main thread.
     */
    public void getContactImageForThread(final Context context, final MessageThread thread, final BitmapCallback callback) {
        ExecutorManager.mImageRetriever.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = drawImage(context, thread);
                BitmapDrawable drawable = new BitmapDrawable(context.getResources(), bitmap);
                thread.conversationImage = drawable;
                MessageThread cached = mThreads.get(thread.id);
                if (cached != null && cached != thread) cached.conversationImage = drawable;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.bitmapLoaded(bitmap);
                    }
                });
            }
        });
    }

    /**
     * A single recipient's photo cut to a circle; otherwise a circle in the thread colour with the
     * name's first letter ("#" for none). Blocks.
     */
    Bitmap drawImage(Context context, MessageThread thread) {
        Bitmap image = Bitmap.createBitmap(IMAGE_SIZE, IMAGE_SIZE, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        float radius = IMAGE_SIZE / 2f;

        Bitmap photo = thread.contacts.size() == 1
                ? ContactsCache.sInstance.getPhotoSync(context, thread.contacts.get(0)) : null;
        if (photo != null) {
            BitmapShader shader = new BitmapShader(photo, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            float scale = (float) IMAGE_SIZE / Math.max(1, Math.min(photo.getWidth(), photo.getHeight()));
            Matrix matrix = new Matrix();
            matrix.setScale(scale, scale);
            matrix.postTranslate((IMAGE_SIZE - photo.getWidth() * scale) / 2f, (IMAGE_SIZE - photo.getHeight() * scale) / 2f);
            shader.setLocalMatrix(matrix);
            paint.setShader(shader);
            canvas.drawCircle(radius, radius, radius, paint);
            return image;
        }

        paint.setColor(Preferences.sInstance.getContactColor(thread.id, true));
        canvas.drawCircle(radius, radius, radius, paint);
        String letter = TextUtils.isEmpty(thread.name) || !Character.isLetter(thread.name.charAt(0))
                ? "#" : thread.name.substring(0, 1).toUpperCase(Locale.getDefault());
        paint.setColor(Color.WHITE);
        paint.setTextSize(IMAGE_SIZE / 2f);
        paint.setTextAlign(Paint.Align.CENTER);
        Rect bounds = new Rect();
        paint.getTextBounds(letter, 0, letter.length(), bounds);
        canvas.drawText(letter, radius, radius + bounds.height() / 2f, paint);
        return image;
    }
}
