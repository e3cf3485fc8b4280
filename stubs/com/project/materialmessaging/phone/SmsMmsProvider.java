/*
 * Stand-in for the phone's SMS, MMS and MMS-SMS providers (authorities "sms", "mms" and "mms-sms"),
 * which Robolectric lacks. Register one instance per authority (PhoneStandIns.install()); they share
 * TelephonyDatabase. Serves content://sms (and its inbox, sent, draft, outbox, failed and queued
 * boxes), content://mms (boxes, <id>/part, <id>/addr, part/<id> with the part data in files),
 * content://mms-sms/conversations (threads), conversations/<id> (the messages of a thread),
 * threadID?recipient=... and canonical-addresses.
 */
package com.project.materialmessaging.phone;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.Telephony;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * SQLite-backed SMS/MMS provider: real queries over TelephonyDatabase, threads kept up to date on
 * every insert, update and delete, content observers notified of each change.
 */
public class SmsMmsProvider extends ContentProvider {

    private static final int SMS_ALL = 1, SMS_ID = 2, SMS_BOX = 3, SMS_BOX_ID = 4, SMS_CONVERSATIONS = 5,
            SMS_CONVERSATION = 6;
    private static final int MMS_ALL = 11, MMS_ID = 12, MMS_BOX = 13, MMS_BOX_ID = 14, MMS_MSG_PART = 15,
            MMS_PART = 16, MMS_PART_ID = 17, MMS_MSG_ADDR = 18, MMS_RESET_FILE_PERM = 19;
    private static final int CONVERSATIONS = 21, CONVERSATION = 22, THREAD_ID = 23, CANONICAL_ADDRESSES = 24,
            CANONICAL_ADDRESS = 25;

    private static final String[] SMS_BOXES = {null, "inbox", "sent", "draft", "outbox", "failed", "queued"};
    private static final String[] MMS_BOXES = {null, "inbox", "sent", "drafts", "outbox"};

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI("sms", null, SMS_ALL);
        MATCHER.addURI("sms", "#", SMS_ID);
        for (int i = 1; i < SMS_BOXES.length; i++) {
            MATCHER.addURI("sms", SMS_BOXES[i], SMS_BOX);
            MATCHER.addURI("sms", SMS_BOXES[i] + "/#", SMS_BOX_ID);
        }
        MATCHER.addURI("sms", "conversations", SMS_CONVERSATIONS);
        MATCHER.addURI("sms", "conversations/#", SMS_CONVERSATION);

        MATCHER.addURI("mms", null, MMS_ALL);
        MATCHER.addURI("mms", "#", MMS_ID);
        for (int i = 1; i < MMS_BOXES.length; i++) {
            MATCHER.addURI("mms", MMS_BOXES[i], MMS_BOX);
            MATCHER.addURI("mms", MMS_BOXES[i] + "/#", MMS_BOX_ID);
        }
        MATCHER.addURI("mms", "#/part", MMS_MSG_PART);
        MATCHER.addURI("mms", "part", MMS_PART);
        MATCHER.addURI("mms", "part/#", MMS_PART_ID);
        MATCHER.addURI("mms", "#/addr", MMS_MSG_ADDR);
        MATCHER.addURI("mms", "resetFilePerm/*", MMS_RESET_FILE_PERM);

        MATCHER.addURI("mms-sms", null, CONVERSATIONS);
        MATCHER.addURI("mms-sms", "conversations", CONVERSATIONS);
        MATCHER.addURI("mms-sms", "conversations/#", CONVERSATION);
        MATCHER.addURI("mms-sms", "threadID", THREAD_ID);
        MATCHER.addURI("mms-sms", "canonical-addresses", CANONICAL_ADDRESSES);
        MATCHER.addURI("mms-sms", "canonical-address/#", CANONICAL_ADDRESS);
    }

    private TelephonyDatabase mDb;

    @Override
    public boolean onCreate() {
        return true;
    }

    private TelephonyDatabase db() {
        if (mDb == null) mDb = TelephonyDatabase.get(getContext());
        return mDb;
    }

    private static int smsBox(Uri uri) {
        String name = uri.getPathSegments().get(0);
        for (int i = 1; i < SMS_BOXES.length; i++) if (SMS_BOXES[i].equals(name)) return i;
        return 0;
    }

    private static int mmsBox(Uri uri) {
        String name = uri.getPathSegments().get(0);
        for (int i = 1; i < MMS_BOXES.length; i++) if (MMS_BOXES[i].equals(name)) return i;
        return 0;
    }

    private static String seg(Uri uri, int i) {
        return uri.getPathSegments().get(i);
    }

    /** Row filter (where, args) that the URI itself implies, for the sms and pdu tables. */
    private static String[] uriFilter(int match, Uri uri) {
        switch (match) {
            case SMS_ID:
            case MMS_ID:
                return new String[]{"_id = ?", seg(uri, 0)};
            case SMS_BOX:
                return new String[]{"type = ?", String.valueOf(smsBox(uri))};
            case SMS_CONVERSATION:
                return new String[]{"thread_id = ?", seg(uri, 1)};
            case MMS_BOX:
                return new String[]{"msg_box = ?", String.valueOf(mmsBox(uri))};
            case MMS_MSG_PART:
                return new String[]{"mid = ?", seg(uri, 0)};
            case MMS_PART_ID:
            case SMS_BOX_ID:
            case MMS_BOX_ID:
                // A message's id names it whatever box it is in now, as on a phone.
                return new String[]{"_id = ?", seg(uri, 1)};
            case MMS_MSG_ADDR:
                return new String[]{"msg_id = ?", seg(uri, 0)};
            case CONVERSATION:
                return new String[]{"thread_id = ?", seg(uri, 1)};
            case CANONICAL_ADDRESS:
                return new String[]{"_id = ?", seg(uri, 1)};
            default:
                return new String[]{null};
        }
    }

    private static String filterWhere(String[] filter) {
        return filter[0];
    }

    private static String[] filterArgs(String[] filter) {
        if (filter.length <= 1) return null;
        String[] out = new String[filter.length - 1];
        System.arraycopy(filter, 1, out, 0, out.length);
        return out;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int match = MATCHER.match(uri);
        String table;
        String defaultSort = null;
        String[] filter = uriFilter(match, uri);
        switch (match) {
            case SMS_ALL:
            case SMS_ID:
            case SMS_BOX:
            case SMS_BOX_ID:
                table = "sms";
                defaultSort = "date DESC";
                break;
            case SMS_CONVERSATION:
                table = "sms";
                defaultSort = "date ASC";
                break;
            case SMS_CONVERSATIONS:
            case CONVERSATIONS:
                table = "conversations";
                defaultSort = "date DESC";
                break;
            case MMS_ALL:
            case MMS_ID:
            case MMS_BOX:
            case MMS_BOX_ID:
                table = "pdu";
                defaultSort = "date DESC";
                break;
            case MMS_MSG_PART:
            case MMS_PART:
            case MMS_PART_ID:
                table = "part";
                defaultSort = "seq, _id";
                break;
            case MMS_MSG_ADDR:
                table = "addr";
                break;
            case CONVERSATION:
                table = "messages";
                defaultSort = "normalized_date ASC, _id ASC";
                break;
            case CANONICAL_ADDRESSES:
            case CANONICAL_ADDRESS:
                table = "canonical_addresses";
                break;
            case THREAD_ID: {
                List<String> recipients = uri.getQueryParameters("recipient");
                SQLiteDatabase wdb = db().getWritableDatabase();
                long threadId;
                wdb.beginTransaction();
                try {
                    threadId = db().getOrCreateThreadId(wdb, recipients);
                    wdb.setTransactionSuccessful();
                } finally {
                    wdb.endTransaction();
                }
                table = "threads";
                filter = new String[]{"_id = ?", String.valueOf(threadId)};
                if (projection == null) projection = new String[]{"_id"};
                break;
            }
            default:
                return null;
        }
        SQLiteDatabase rdb = db().getReadableDatabase();
        Cursor c = rdb.query(table, TelephonyDatabase.projection(rdb, table, projection),
                TelephonyDatabase.where(filterWhere(filter), selection),
                TelephonyDatabase.args(filterArgs(filter), selectionArgs),
                null, null, TextUtils.isEmpty(sortOrder) ? defaultSort : sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public String getType(Uri uri) {
        switch (MATCHER.match(uri)) {
            case SMS_ALL:
            case SMS_BOX:
            case SMS_CONVERSATION:
                return "vnd.android.cursor.dir/sms";
            case SMS_ID:
            case SMS_BOX_ID:
                return "vnd.android.cursor.item/sms";
            case MMS_ALL:
            case MMS_BOX:
                return "vnd.android.cursor.dir/mms";
            case MMS_ID:
            case MMS_BOX_ID:
                return "vnd.android.cursor.item/mms";
            case MMS_PART_ID: {
                Cursor c = db().getReadableDatabase().query("part", new String[]{"ct"}, "_id = ?",
                        new String[]{seg(uri, 1)}, null, null, null);
                try {
                    return c.moveToFirst() ? c.getString(0) : null;
                } finally {
                    c.close();
                }
            }
            case CONVERSATIONS:
                return "vnd.android-dir/mms-sms";
            default:
                return null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int match = MATCHER.match(uri);
        SQLiteDatabase wdb = db().getWritableDatabase();
        Set<Long> threads = new HashSet<>();
        Uri result;
        String changed;
        wdb.beginTransaction();
        try {
            switch (match) {
                case SMS_ALL:
                case SMS_BOX: {
                    ContentValues v = TelephonyDatabase.only(values, TelephonyDatabase.SMS_COLUMNS);
                    v.remove("_id");
                    if (match == SMS_BOX) v.put("type", smsBox(uri));
                    else if (!v.containsKey("type")) v.put("type", Telephony.Sms.MESSAGE_TYPE_INBOX);
                    int type = v.getAsInteger("type");
                    if (!v.containsKey("date")) v.put("date", System.currentTimeMillis());
                    if (!v.containsKey("read")) v.put("read", type == Telephony.Sms.MESSAGE_TYPE_INBOX ? 0 : 1);
                    if (!v.containsKey("seen")) v.put("seen", type == Telephony.Sms.MESSAGE_TYPE_INBOX ? 0 : 1);
                    Long threadId = v.getAsLong("thread_id");
                    String address = v.getAsString("address");
                    if ((threadId == null || threadId <= 0) && !TextUtils.isEmpty(address)) {
                        threadId = db().getOrCreateThreadId(wdb, Collections.singleton(address));
                        v.put("thread_id", threadId);
                    }
                    long id = wdb.insert("sms", null, v);
                    if (id < 0) return null;
                    if (threadId != null) threads.add(threadId);
                    result = Uri.parse("content://sms/" + id);
                    changed = "content://sms/" + id;
                    break;
                }
                case MMS_ALL:
                case MMS_BOX: {
                    ContentValues v = TelephonyDatabase.only(values, TelephonyDatabase.PDU_COLUMNS);
                    v.remove("_id");
                    if (match == MMS_BOX) v.put("msg_box", mmsBox(uri));
                    else if (!v.containsKey("msg_box")) v.put("msg_box", Telephony.Mms.MESSAGE_BOX_INBOX);
                    int box = v.getAsInteger("msg_box");
                    if (!v.containsKey("date")) v.put("date", System.currentTimeMillis() / 1000L);
                    if (!v.containsKey("read")) v.put("read", box == Telephony.Mms.MESSAGE_BOX_INBOX ? 0 : 1);
                    if (!v.containsKey("seen")) v.put("seen", box == Telephony.Mms.MESSAGE_BOX_INBOX ? 0 : 1);
                    Long threadId = v.getAsLong("thread_id");
                    String address = values == null ? null : values.getAsString("address");
                    if ((threadId == null || threadId <= 0) && !TextUtils.isEmpty(address)) {
                        threadId = db().getOrCreateThreadId(wdb, Collections.singleton(address));
                        v.put("thread_id", threadId);
                    }
                    long id = wdb.insert("pdu", null, v);
                    if (id < 0) return null;
                    if (threadId != null) threads.add(threadId);
                    result = Uri.parse("content://mms/" + id);
                    changed = "content://mms/" + id;
                    break;
                }
                case MMS_MSG_PART: {
                    ContentValues v = TelephonyDatabase.only(values, TelephonyDatabase.PART_COLUMNS);
                    v.remove("_id");
                    v.put("mid", Long.parseLong(seg(uri, 0)));
                    String ct = v.getAsString("ct");
                    v.remove("_data");
                    if (!"text/plain".equals(ct) && !"application/smil".equals(ct) && !v.containsKey("text")) {
                        v.put("_data", newPartFile().getPath());
                    }
                    long id = wdb.insert("part", null, v);
                    if (id < 0) return null;
                    threads.addAll(threadsOfPdus(wdb, Collections.singleton(Long.parseLong(seg(uri, 0)))));
                    result = Uri.parse("content://mms/part/" + id);
                    changed = "content://mms/" + seg(uri, 0) + "/part";
                    break;
                }
                case MMS_MSG_ADDR: {
                    ContentValues v = TelephonyDatabase.only(values, TelephonyDatabase.ADDR_COLUMNS);
                    v.remove("_id");
                    v.put("msg_id", Long.parseLong(seg(uri, 0)));
                    long id = wdb.insert("addr", null, v);
                    if (id < 0) return null;
                    result = Uri.parse("content://mms/" + seg(uri, 0) + "/addr/" + id);
                    changed = "content://mms/" + seg(uri, 0) + "/addr";
                    break;
                }
                // The platform's MMS-SMS provider accepts no insert here and throws
                // UnsupportedOperationException. This stub instead finds or adds the canonical
                // address and returns its URI.
                case CANONICAL_ADDRESSES: {
                    String address = values == null ? null : values.getAsString("address");
                    if (TextUtils.isEmpty(address)) return null;
                    long id = db().getOrCreateCanonicalAddressId(wdb, address);
                    result = Uri.parse("content://mms-sms/canonical-address/" + id);
                    changed = "content://mms-sms/canonical-addresses";
                    break;
                }
                default:
                    return null;
            }
            db().updateThreads(wdb, threads, false);
            wdb.setTransactionSuccessful();
        } finally {
            wdb.endTransaction();
        }
        notifyChanged(changed, threads);
        return result;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = MATCHER.match(uri);
        String[] filter = uriFilter(match, uri);
        String where = TelephonyDatabase.where(filterWhere(filter), selection);
        String[] args = TelephonyDatabase.args(filterArgs(filter), selectionArgs);
        SQLiteDatabase wdb = db().getWritableDatabase();
        Set<Long> threads = new HashSet<>();
        boolean threadsMoved = false;
        int count;
        String changed;
        wdb.beginTransaction();
        try {
            switch (match) {
                case SMS_ALL:
                case SMS_ID:
                case SMS_BOX:
                case SMS_BOX_ID:
                case SMS_CONVERSATION: {
                    ContentValues v = TelephonyDatabase.only(values, TelephonyDatabase.SMS_COLUMNS);
                    v.remove("_id");
                    if (v.size() == 0) return 0;
                    threads.addAll(TelephonyDatabase.longs(wdb, "sms", "thread_id", where, args));
                    threadsMoved = v.containsKey("thread_id");
                    if (threadsMoved && v.getAsLong("thread_id") != null) threads.add(v.getAsLong("thread_id"));
                    count = wdb.update("sms", v, where, args);
                    changed = match == SMS_ID || match == SMS_BOX_ID ? uri.toString() : "content://sms";
                    break;
                }
                case MMS_ALL:
                case MMS_ID:
                case MMS_BOX:
                case MMS_BOX_ID: {
                    ContentValues v = TelephonyDatabase.only(values, TelephonyDatabase.PDU_COLUMNS);
                    v.remove("_id");
                    if (v.size() == 0) return 0;
                    threads.addAll(TelephonyDatabase.longs(wdb, "pdu", "thread_id", where, args));
                    threadsMoved = v.containsKey("thread_id");
                    if (threadsMoved && v.getAsLong("thread_id") != null) threads.add(v.getAsLong("thread_id"));
                    count = wdb.update("pdu", v, where, args);
                    changed = match == MMS_ID || match == MMS_BOX_ID ? uri.toString() : "content://mms";
                    break;
                }
                case MMS_MSG_PART:
                case MMS_PART:
                case MMS_PART_ID: {
                    ContentValues v = TelephonyDatabase.only(values, TelephonyDatabase.PART_COLUMNS);
                    v.remove("_id");
                    v.remove("_data");
                    if (v.size() == 0) return 0;
                    Set<Long> mids = TelephonyDatabase.longs(wdb, "part", "mid", where, args);
                    if (v.getAsLong("mid") != null) mids.add(v.getAsLong("mid"));
                    count = wdb.update("part", v, where, args);
                    threads.addAll(threadsOfPdus(wdb, mids));
                    changed = "content://mms/part";
                    break;
                }
                // The platform's MMS provider resets the permissions of the named part file before
                // returning 0. This stub touches no file and only returns 0.
                case MMS_RESET_FILE_PERM:
                    return 0;
                case SMS_CONVERSATIONS:
                case CONVERSATIONS:
                case CONVERSATION: {
                    String[] byThread = match == CONVERSATION ? filter : new String[]{null};
                    String w = TelephonyDatabase.where(filterWhere(byThread), selection);
                    String[] a = TelephonyDatabase.args(filterArgs(byThread), selectionArgs);
                    ContentValues smsValues = TelephonyDatabase.only(values, TelephonyDatabase.SMS_COLUMNS);
                    ContentValues pduValues = TelephonyDatabase.only(values, TelephonyDatabase.PDU_COLUMNS);
                    smsValues.remove("_id");
                    smsValues.remove("thread_id");
                    pduValues.remove("_id");
                    pduValues.remove("thread_id");
                    count = 0;
                    if (smsValues.size() > 0) {
                        try {
                            threads.addAll(TelephonyDatabase.longs(wdb, "sms", "thread_id", w, a));
                            count += wdb.update("sms", smsValues, w, a);
                        } catch (SQLException e) {
                            // the selection names a column SMS rows don't have
                        }
                    }
                    if (pduValues.size() > 0) {
                        try {
                            threads.addAll(TelephonyDatabase.longs(wdb, "pdu", "thread_id", w, a));
                            count += wdb.update("pdu", pduValues, w, a);
                        } catch (SQLException e) {
                            // the selection names a column MMS rows don't have
                        }
                    }
                    changed = null;
                    break;
                }
                default:
                    return 0;
            }
            db().updateThreads(wdb, threads, threadsMoved);
            wdb.setTransactionSuccessful();
        } finally {
            wdb.endTransaction();
        }
        if (count > 0) notifyChanged(changed, threads);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = MATCHER.match(uri);
        String[] filter = uriFilter(match, uri);
        String where = TelephonyDatabase.where(filterWhere(filter), selection);
        String[] args = TelephonyDatabase.args(filterArgs(filter), selectionArgs);
        SQLiteDatabase wdb = db().getWritableDatabase();
        Set<Long> threads = new HashSet<>();
        boolean drop = true;
        int count;
        String changed;
        wdb.beginTransaction();
        try {
            switch (match) {
                case SMS_ALL:
                case SMS_ID:
                case SMS_BOX:
                case SMS_BOX_ID:
                case SMS_CONVERSATION:
                    threads.addAll(TelephonyDatabase.longs(wdb, "sms", "thread_id", where, args));
                    count = wdb.delete("sms", where, args);
                    changed = match == SMS_ID || match == SMS_BOX_ID ? uri.toString() : "content://sms";
                    break;
                case MMS_ALL:
                case MMS_ID:
                case MMS_BOX:
                case MMS_BOX_ID:
                    count = deletePdus(wdb, where, args, threads);
                    changed = match == MMS_ID || match == MMS_BOX_ID ? uri.toString() : "content://mms";
                    break;
                case MMS_MSG_PART:
                case MMS_PART:
                case MMS_PART_ID: {
                    Set<Long> mids = TelephonyDatabase.longs(wdb, "part", "mid", where, args);
                    count = deleteParts(wdb, where, args);
                    threads.addAll(threadsOfPdus(wdb, mids));
                    drop = false;
                    changed = "content://mms/part";
                    break;
                }
                case MMS_MSG_ADDR:
                    count = wdb.delete("addr", where, args);
                    drop = false;
                    changed = "content://mms";
                    break;
                case SMS_CONVERSATIONS:
                case CONVERSATIONS:
                case CONVERSATION: {
                    String[] byThread = match == CONVERSATION ? filter : new String[]{null};
                    String w = TelephonyDatabase.where(filterWhere(byThread), selection);
                    String[] a = TelephonyDatabase.args(filterArgs(byThread), selectionArgs);
                    if (match == CONVERSATION) threads.add(Long.parseLong(seg(uri, 1)));
                    count = 0;
                    try {
                        threads.addAll(TelephonyDatabase.longs(wdb, "sms", "thread_id", w, a));
                        count += wdb.delete("sms", w, a);
                    } catch (SQLException e) {
                        // the selection names a column SMS rows don't have
                    }
                    try {
                        count += deletePdus(wdb, w, a, threads);
                    } catch (SQLException e) {
                        // the selection names a column MMS rows don't have
                    }
                    if (match != CONVERSATION && TextUtils.isEmpty(selection)) {
                        // Deleting every conversation also drops threads that never had a message.
                        count += wdb.delete("threads", "_id NOT IN (SELECT thread_id FROM messages"
                                + " WHERE thread_id IS NOT NULL)", null);
                    }
                    changed = null;
                    break;
                }
                default:
                    return 0;
            }
            db().updateThreads(wdb, threads, drop);
            wdb.setTransactionSuccessful();
        } finally {
            wdb.endTransaction();
        }
        if (count > 0) notifyChanged(changed, threads);
        return count;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (MATCHER.match(uri) != MMS_PART_ID) throw new FileNotFoundException("No file at " + uri);
        SQLiteDatabase wdb = db().getWritableDatabase();
        String[] args = {seg(uri, 1)};
        String path = null;
        boolean exists;
        Cursor c = wdb.query("part", new String[]{"_data"}, "_id = ?", args, null, null, null);
        try {
            exists = c.moveToFirst();
            if (exists) path = c.getString(0);
        } finally {
            c.close();
        }
        if (!exists) throw new FileNotFoundException("No part " + uri);
        if (path == null) {
            if (!mode.contains("w")) throw new FileNotFoundException("Part " + uri + " has no data");
            path = newPartFile().getPath();
            ContentValues v = new ContentValues();
            v.put("_data", path);
            wdb.update("part", v, "_id = ?", args);
        }
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.parseMode(mode));
    }

    /** A new empty file for the data of one part. */
    private File newPartFile() {
        File dir = db().partsDir();
        try {
            return File.createTempFile("PART_" + System.currentTimeMillis() + "_", "", dir);
        } catch (IOException e) {
            throw new IllegalStateException("Can't create a part file in " + dir, e);
        }
    }

    private static Set<Long> threadsOfPdus(SQLiteDatabase db, Set<Long> pduIds) {
        Set<Long> threads = new HashSet<>();
        for (Long id : pduIds) {
            threads.addAll(TelephonyDatabase.longs(db, "pdu", "thread_id", "_id = ?", new String[]{String.valueOf(id)}));
        }
        return threads;
    }

    /** Deletes the matching MMS with their parts (and part files) and addresses. */
    private static int deletePdus(SQLiteDatabase db, String where, String[] args, Set<Long> threads) {
        Set<Long> ids = TelephonyDatabase.longs(db, "pdu", "_id", where, args);
        threads.addAll(TelephonyDatabase.longs(db, "pdu", "thread_id", where, args));
        for (Long id : ids) {
            String[] idArg = {String.valueOf(id)};
            deleteParts(db, "mid = ?", idArg);
            db.delete("addr", "msg_id = ?", idArg);
        }
        return db.delete("pdu", where, args);
    }

    /** Deletes the matching parts and their files. */
    private static int deleteParts(SQLiteDatabase db, String where, String[] args) {
        Cursor c = db.query("part", new String[]{"_data"}, where, args, null, null, null);
        try {
            while (c.moveToNext()) {
                if (!c.isNull(0)) new File(c.getString(0)).delete();
            }
        } finally {
            c.close();
        }
        return db.delete("part", where, args);
    }

    /** Tells observers of the changed rows and of each thread touched (or of all conversations). */
    private void notifyChanged(String changed, Set<Long> threads) {
        ContentResolver resolver = getContext().getContentResolver();
        if (changed != null) resolver.notifyChange(Uri.parse(changed), null);
        if (threads.isEmpty()) {
            resolver.notifyChange(Uri.parse("content://mms-sms/conversations"), null);
        } else {
            for (Long threadId : threads) {
                resolver.notifyChange(Uri.parse("content://mms-sms/conversations/" + threadId), null);
            }
        }
    }
}
