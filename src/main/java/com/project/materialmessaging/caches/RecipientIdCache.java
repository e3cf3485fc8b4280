package com.project.materialmessaging.caches;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.project.materialmessaging.managers.ExecutorManager;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Maps the recipient ids of a thread (its space-separated recipient_ids) to phone numbers, read
 * from content://mms-sms/canonical-addresses. The whole table is read once at start and again
 * whenever the SMS/MMS provider changes; an unknown id is looked up on its own.
 */
public class RecipientIdCache {

    public static RecipientIdCache sInstance = new RecipientIdCache();

    static final Uri CANONICAL_ADDRESSES = Uri.parse("content://mms-sms/canonical-addresses");
    private static final String[] PROJECTION = {"_id", "address"};

    private final Map<Long, String> mAddresses = new ConcurrentHashMap<>();
    private Context mContext;

    public void init(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        try {
            mContext.getContentResolver().registerContentObserver(Uri.parse("content://mms-sms/"), true,
                    new ContentObserver(new Handler(Looper.getMainLooper())) {
                        @Override
                        public void onChange(boolean selfChange) {
                            fillAsync();
                        }
                    });
        } catch (Exception e) {
            Log.w(RecipientIdCache.class.getSimpleName(), "No SMS/MMS provider to observe", e);
        }
        fillAsync();
    }

    private void fillAsync() {
        ExecutorManager.mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                fill();
            }
        });
    }

    /**
     * Reads every canonical address. Ids no longer in the table are dropped.
     */
    synchronized void fill() {
        Cursor cursor = query(null, null);
        if (cursor == null) return;
        try {
            mAddresses.clear();
            while (cursor.moveToNext()) {
                mAddresses.put(cursor.getLong(0), cursor.getString(1));
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * The number for one recipient id, or null when the provider has none.
     */
    public String getAddress(long recipientId) {
        String address = mAddresses.get(recipientId);
        if (address != null) return address;
        Cursor cursor = query("_id = ?", new String[]{String.valueOf(recipientId)});
        if (cursor == null) return null;
        try {
            if (cursor.moveToFirst() && cursor.getString(1) != null) {
                address = cursor.getString(1);
                mAddresses.put(recipientId, address);
            }
        } finally {
            cursor.close();
        }
        return address;
    }

    /**
     * The numbers of a recipient_ids value, in order, e.g. "3 7" gives the numbers of ids 3 and 7.
     */
    public ArrayList<String> getAddresses(String recipientIds) {
        ArrayList<String> addresses = new ArrayList<>();
        if (recipientIds == null) return addresses;
        for (String id : recipientIds.trim().split("\\s+")) {
            if (id.isEmpty()) continue;
            try {
                String address = getAddress(Long.parseLong(id));
                if (address != null) addresses.add(address);
            } catch (NumberFormatException e) {
                Log.w(RecipientIdCache.class.getSimpleName(), "Bad recipient id " + id);
            }
        }
        return addresses;
    }

    private Cursor query(String selection, String[] args) {
        if (mContext == null) return null;
        try {
            return mContext.getContentResolver().query(CANONICAL_ADDRESSES, PROJECTION, selection, args, null);
        } catch (Exception e) {
            Log.w(RecipientIdCache.class.getSimpleName(), "Canonical addresses unreadable", e);
            return null;
        }
    }
}
