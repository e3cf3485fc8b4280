package com.project.materialmessaging.caches;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Telephony;
import android.util.Log;

import com.project.materialmessaging.listeners.MmsPartsListener;
import com.project.materialmessaging.managers.ExecutorManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the messages of each thread (SMS rows of content://sms and MMS rows of content://mms,
 * oldest first) and the parts of each MMS (content://mms/part). Reads run on the shared executor;
 * parts are handed over on the main thread.
 */
public class ThreadCache {

    public static ThreadCache sInstance = new ThreadCache();

    /**
     * Base URI of the part table; MmsPart appends each part's id to it.
     */
    private static final Uri MMS_PARTS = Uri.parse("content://mms/part");

    /**
     * One message of a thread. getSmsMessage is its text (an MMS's text part once read).
     */
    public static class Message {
        public final long mId;
        public final int mThreadId;
        /** Milliseconds since the epoch. */
        public final long mDate;
        /** Telephony.TextBasedSmsColumns.TYPE for SMS, Telephony.BaseMmsColumns.MESSAGE_BOX for MMS. */
        public final int mBox;
        public final boolean mRead;
        public final boolean mIsMms;
        String mBody;

        Message(long id, int threadId, long date, int box, boolean read, boolean isMms, String body) {
            mId = id;
            mThreadId = threadId;
            mDate = date;
            mBox = box;
            mRead = read;
            mIsMms = isMms;
            mBody = body;
        }

        public String getSmsMessage() {
            // mBody may be null, for example an SMS row with no body, so callers get "" instead.
            return mBody == null ? "" : mBody;
        }

        public Uri getUri() {
            return ContentUris.withAppendedId(mIsMms ? Telephony.Mms.CONTENT_URI : Telephony.Sms.CONTENT_URI, mId);
        }
    }

    /**
     * A message of content://sms.
     */
    public static class SmsMessage extends Message {
        public SmsMessage(long id, int threadId, long date, int type, boolean read, String body) {
            super(id, threadId, date, type, read, false, body);
        }

        public Uri getSmsUri() {
            return getUri();
        }
    }

    /**
     * One part of an MMS: its content type, its content://mms/part/<id> URI, and its text when it
     * is a text part.
     */
    public static class MmsPart {
        public final long mId;
        public final String mContentType;
        public final String mName;
        public final String mText;
        public final Uri mUri;

        MmsPart(long id, String contentType, String name, String text) {
            mId = id;
            // The type is lower-cased and null becomes "", so textOf's exact "text/plain" match
            // also accepts "Text/Plain".
            mContentType = contentType == null ? "" : contentType.toLowerCase();
            mName = name;
            mText = text;
            mUri = ContentUris.withAppendedId(MMS_PARTS, id);
        }
    }

    /**
     * Keyed by thread id; each list is the sorted list readThread built.
     */
    private final Map<Integer, ArrayList<Message>> mThreads = new ConcurrentHashMap<>();
    /**
     * Keyed by MMS message id narrowed to int; filled by readParts from both readThread and
     * getMmsParts.
     */
    private final Map<Integer, ArrayList<MmsPart>> mParts = new ConcurrentHashMap<>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public void clear() {
        mThreads.clear();
        mParts.clear();
    }

    /**
     * Forgets the thread's messages and their parts.
     */
    public void cleanCache(int threadId) {
        ArrayList<Message> messages = mThreads.remove(threadId);
        if (messages != null) {
            for (Message message : messages) {
                // The long message id is narrowed to match mParts' int keys, and only parts of MMS
                // messages in the removed list are dropped.
                if (message.mIsMms) mParts.remove((int) message.mId);
            }
        }
    }

    /**
     * The cached messages of the thread, or null when they have not been read.
     */
    public ArrayList<Message> get(int threadId) {
        return mThreads.get(threadId);
    }

    /**
     * Reads the thread's messages into the cache on the shared executor.
     */
    public void getThreadHistory(final Context context, final int threadId) {
        ExecutorManager.mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // The new list replaces any cached one only when the read finishes, so until then
                // get returns the old list or null. Nothing signals completion.
                mThreads.put(threadId, readThread(context, threadId));
            }
        });
    }

    ArrayList<Message> readThread(Context context, int threadId) {
        ArrayList<Message> messages = new ArrayList<>();
        String[] args = {String.valueOf(threadId)};
        Cursor cursor = query(context, Telephony.Sms.CONTENT_URI, new String[]{Telephony.Sms._ID,
                Telephony.Sms.DATE, Telephony.Sms.TYPE, Telephony.Sms.READ, Telephony.Sms.BODY}, Telephony.Sms.THREAD_ID + " = ?", args);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    // Columns are read by their position in the projection: id, date, type, read,
                    // body. A nonzero read value means read.
                    messages.add(new SmsMessage(cursor.getLong(0), threadId, cursor.getLong(1),
                            cursor.getInt(2), cursor.getInt(3) != 0, cursor.getString(4)));
                }
            } finally {
                cursor.close();
            }
        }
        cursor = query(context, Telephony.Mms.CONTENT_URI, new String[]{Telephony.Mms._ID,
                Telephony.Mms.DATE, Telephony.Mms.MESSAGE_BOX, Telephony.Mms.READ}, Telephony.Mms.THREAD_ID + " = ?", args);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    // Each MMS's parts are read synchronously here and cached in mParts. For
                    // example, text parts "Hi" and "there" give the body "Hi\nthere".
                    long id = cursor.getLong(0);
                    // MMS dates are stored in seconds.
                    messages.add(new Message(id, threadId, cursor.getLong(1) * 1000L, cursor.getInt(2),
                            cursor.getInt(3) != 0, true, textOf(readParts(context, (int) id))));
                }
            } finally {
                cursor.close();
            }
        }
        // Sorting after both reads merges SMS and MMS into one timeline. Collections.sort is
        // stable, so messages with equal dates keep SMS-before-MMS insertion order.
        Collections.sort(messages, new Comparator<Message>() {
            @Override
            public int compare(Message a, Message b) {
                // Explicit comparisons avoid the overflow that casting a long difference to int
                // could cause.
                return a.mDate < b.mDate ? -1 : a.mDate > b.mDate ? 1 : 0;
            }
        });
        return messages;
    }

    /**
     * Hands the parts of MMS messageId (a list of MmsPart, possibly empty) to listener on the
     * main thread.
     */
    public void getMmsParts(final Context context, final int messageId, final MmsPartsListener listener) {
        ExecutorManager.mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final ArrayList<MmsPart> parts = readParts(context, messageId);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The listener receives the very list stored in mParts, so changing it
                        // changes the cache.
                        listener.onMmsPartsRetrieved(parts);
                    }
                });
            }
        });
    }

    ArrayList<MmsPart> readParts(Context context, int messageId) {
        ArrayList<MmsPart> parts = mParts.get(messageId);
        if (parts != null) return parts;
        parts = new ArrayList<>();
        Cursor cursor = query(context, MMS_PARTS, new String[]{Telephony.Mms.Part._ID, Telephony.Mms.Part.CONTENT_TYPE,
                Telephony.Mms.Part.NAME, Telephony.Mms.Part.TEXT}, Telephony.Mms.Part.MSG_ID + " = ?", new String[]{String.valueOf(messageId)});
        // A failed query returns an empty list without caching it, so a later call queries again.
        // An empty result from a working query is cached below.
        if (cursor == null) return parts;
        try {
            while (cursor.moveToNext()) {
                parts.add(new MmsPart(cursor.getLong(0), cursor.getString(1), cursor.getString(2), cursor.getString(3)));
            }
        } finally {
            cursor.close();
        }
        mParts.put(messageId, parts);
        return parts;
    }

    private static String textOf(ArrayList<MmsPart> parts) {
        StringBuilder text = new StringBuilder();
        for (MmsPart part : parts) {
            // Only text/plain parts that have text count, so images and other parts add nothing. A
            // newline separates consecutive texts.
            if ("text/plain".equals(part.mContentType) && part.mText != null) {
                if (text.length() > 0) text.append('\n');
                text.append(part.mText);
            }
        }
        return text.toString();
    }

    private static Cursor query(Context context, Uri uri, String[] projection, String selection, String[] args) {
        try {
            // Any exception from the resolver is logged and turned into null, which is why every
            // caller checks for a null cursor.
            return context.getContentResolver().query(uri, projection, selection, args, null);
        } catch (Exception e) {
            Log.w(ThreadCache.class.getSimpleName(), "Unreadable: " + uri, e);
            return null;
        }
    }
}
