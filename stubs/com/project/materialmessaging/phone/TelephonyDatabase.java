/*
 * Stand-in for the phone's telephony database (the one behind the platform's SMS, MMS, MMS-SMS and
 * APN providers): tables sms, pdu, part, addr, threads, canonical_addresses and carriers in SQLite,
 * with the thread bookkeeping (snippet, date, message_count, read, error, has_attachment) the
 * platform keeps up to date as messages come and go.
 */
package com.project.materialmessaging.phone;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.google.android.mms.pdu_alt.CharacterSets;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

/**
 * One SQLite database shared by SmsMmsProvider and CarriersProvider, one per application.
 */
public class TelephonyDatabase extends SQLiteOpenHelper {

    static final String NAME = "telephony_standin.db";

    static final String[] SMS_COLUMNS = {"_id", "thread_id", "address", "person", "date", "date_sent",
            "protocol", "read", "status", "type", "reply_path_present", "subject", "body", "service_center",
            "locked", "sub_id", "error_code", "creator", "seen"};

    static final String[] PDU_COLUMNS = {"_id", "thread_id", "date", "date_sent", "msg_box", "read", "m_id",
            "sub", "sub_cs", "ct_t", "ct_l", "exp", "m_cls", "m_type", "v", "m_size", "pri", "rr", "rpt_a",
            "resp_st", "st", "tr_id", "retr_st", "retr_txt", "retr_txt_cs", "read_status", "ct_cls",
            "resp_txt", "d_tm", "d_rpt", "locked", "sub_id", "seen", "creator", "text_only"};

    static final String[] PART_COLUMNS = {"_id", "mid", "seq", "ct", "name", "chset", "cd", "fn", "cid",
            "cl", "ctt_s", "ctt_t", "_data", "text"};

    static final String[] ADDR_COLUMNS = {"_id", "msg_id", "contact_id", "address", "type", "charset"};

    /** Drafts are neither counted nor shown as the snippet, like on a phone. */
    static final String NOT_DRAFT = "NOT ((transport_type = 'sms' AND type = 3) OR (transport_type = 'mms' AND msg_box = 3))";

    private static TelephonyDatabase sInstance;
    private static Context sContext;

    private final Context mContext;

    /** The database of this application; a new application (a new test) gets a new one. */
    public static synchronized TelephonyDatabase get(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (sInstance == null || sContext != app) {
            sInstance = new TelephonyDatabase(app);
            sContext = app;
        }
        return sInstance;
    }

    private TelephonyDatabase(Context context) {
        super(context, NAME, null, 1);
        mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // No triggers are created here, unlike the platform's MMS-SMS database, whose SQLite
        // triggers keep the threads row current as messages are inserted, updated or deleted; in
        // this stub the threads columns change only when updateThread or updateThreads is called.
        db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, address TEXT,"
                + " person INTEGER, date INTEGER, date_sent INTEGER DEFAULT 0, protocol INTEGER,"
                + " read INTEGER DEFAULT 0, status INTEGER DEFAULT -1, type INTEGER, reply_path_present INTEGER,"
                + " subject TEXT, body TEXT, service_center TEXT, locked INTEGER DEFAULT 0,"
                + " sub_id INTEGER DEFAULT -1, error_code INTEGER DEFAULT 0, creator TEXT, seen INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE pdu (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, date INTEGER,"
                + " date_sent INTEGER DEFAULT 0, msg_box INTEGER, read INTEGER DEFAULT 0, m_id TEXT, sub TEXT,"
                + " sub_cs INTEGER, ct_t TEXT, ct_l TEXT, exp INTEGER, m_cls TEXT, m_type INTEGER, v INTEGER,"
                + " m_size INTEGER, pri INTEGER, rr INTEGER, rpt_a INTEGER, resp_st INTEGER, st INTEGER,"
                + " tr_id TEXT, retr_st INTEGER, retr_txt TEXT, retr_txt_cs INTEGER, read_status INTEGER,"
                + " ct_cls INTEGER, resp_txt TEXT, d_tm INTEGER, d_rpt INTEGER, locked INTEGER DEFAULT 0,"
                + " sub_id INTEGER DEFAULT -1, seen INTEGER DEFAULT 0, creator TEXT, text_only INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE part (_id INTEGER PRIMARY KEY AUTOINCREMENT, mid INTEGER, seq INTEGER DEFAULT 0,"
                + " ct TEXT, name TEXT, chset INTEGER, cd TEXT, fn TEXT, cid TEXT, cl TEXT, ctt_s INTEGER,"
                + " ctt_t TEXT, _data TEXT, text TEXT)");
        db.execSQL("CREATE TABLE addr (_id INTEGER PRIMARY KEY AUTOINCREMENT, msg_id INTEGER, contact_id INTEGER,"
                + " address TEXT, type INTEGER, charset INTEGER)");
        db.execSQL("CREATE TABLE threads (_id INTEGER PRIMARY KEY AUTOINCREMENT, date INTEGER DEFAULT 0,"
                + " message_count INTEGER DEFAULT 0, recipient_ids TEXT, snippet TEXT, snippet_cs INTEGER DEFAULT 0,"
                + " read INTEGER DEFAULT 1, archived INTEGER DEFAULT 0, type INTEGER DEFAULT 0,"
                + " error INTEGER DEFAULT 0, has_attachment INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE canonical_addresses (_id INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT)");
        db.execSQL("CREATE TABLE carriers (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, numeric TEXT,"
                + " mcc TEXT, mnc TEXT, apn TEXT, user TEXT, server TEXT, password TEXT, proxy TEXT, port TEXT,"
                + " mmsproxy TEXT, mmsport TEXT, mmsc TEXT, authtype INTEGER DEFAULT -1, type TEXT,"
                + " current INTEGER, protocol TEXT, roaming_protocol TEXT, carrier_enabled INTEGER DEFAULT 1,"
                + " bearer INTEGER DEFAULT 0, mvno_type TEXT, mvno_match_data TEXT, sub_id INTEGER DEFAULT -1,"
                + " mmsc_from_property INTEGER DEFAULT 0)");

        // SMS and MMS of a thread together, as the MMS-SMS provider serves them.
        db.execSQL("CREATE VIEW messages AS"
                + " SELECT 'sms' AS transport_type, _id, thread_id, address, person, body, date, date_sent,"
                + " date AS normalized_date, read, seen, status, type, locked, error_code, sub_id, subject,"
                + " protocol, reply_path_present, service_center, creator,"
                + " NULL AS msg_box, NULL AS m_type, NULL AS m_id, NULL AS sub, NULL AS sub_cs, NULL AS ct_t,"
                + " NULL AS ct_l, NULL AS exp, NULL AS m_cls, NULL AS v, NULL AS m_size, NULL AS pri, NULL AS rr,"
                + " NULL AS rpt_a, NULL AS resp_st, NULL AS st, NULL AS tr_id, NULL AS retr_st, NULL AS retr_txt,"
                + " NULL AS retr_txt_cs, NULL AS read_status, NULL AS ct_cls, NULL AS resp_txt, NULL AS d_tm,"
                + " NULL AS d_rpt, NULL AS text_only FROM sms"
                + " UNION ALL"
                + " SELECT 'mms' AS transport_type, _id, thread_id,"
                + " (SELECT address FROM addr WHERE addr.msg_id = pdu._id AND addr.type = 137 LIMIT 1) AS address,"
                + " NULL AS person, NULL AS body, date, date_sent, date * 1000 AS normalized_date, read, seen,"
                + " NULL AS status, NULL AS type, locked, NULL AS error_code, sub_id, NULL AS subject,"
                + " NULL AS protocol, NULL AS reply_path_present, NULL AS service_center, creator,"
                + " msg_box, m_type, m_id, sub, sub_cs, ct_t, ct_l, exp, m_cls, v, m_size, pri, rr, rpt_a, resp_st,"
                + " st, tr_id, retr_st, retr_txt, retr_txt_cs, read_status, ct_cls, resp_txt, d_tm, d_rpt,"
                + " text_only FROM pdu");
        db.execSQL("CREATE VIEW conversations AS SELECT threads.*, threads._id AS thread_id FROM threads");

        // The APN of this machine: its MMSC URL follows the mmsc.url / mmsc.port properties.
        ContentValues apn = new ContentValues();
        // The carriers table gets one fixed APN row, with its MMSC URL taken from system
        // properties; the platform's telephony provider fills carriers from the device's APN
        // configuration instead.
        apn.put("name", "Local MMSC");
        apn.put("numeric", "310260");
        apn.put("mcc", "310");
        apn.put("mnc", "260");
        apn.put("apn", "mms");
        apn.put("type", "default,mms,supl");
        apn.put("current", 1);
        apn.put("mmsproxy", "");
        apn.put("mmsport", "");
        apn.put("mmsc", mmscFromProperties());
        apn.put("mmsc_from_property", 1);
        apn.put("protocol", "IP");
        apn.put("roaming_protocol", "IP");
        db.insert("carriers", null, apn);
    }

    /**
     * The body is empty and the version passed to the helper stays 1, so an existing database file
     * is never migrated; the platform's telephony database helpers upgrade their tables step by
     * step in onUpgrade.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** The MMSC URL this machine serves: property mmsc.url, else 127.0.0.1 on port mmsc.port (8899). */
    static String mmscFromProperties() {
        String url = System.getProperty("mmsc.url");
        if (!TextUtils.isEmpty(url)) return url;
        return "http://127.0.0.1:" + System.getProperty("mmsc.port", "8899") + "/mms";
    }

    /** Directory that holds the MMS part files. */
    File partsDir() {
        File dir = new File(mContext.getFilesDir(), "mms_parts");
        dir.mkdirs();
        return dir;
    }

    // ---- threads ----

    /** The canonical address id of an address, created when new (numbers compared loosely). */
    long getOrCreateCanonicalAddressId(SQLiteDatabase db, String address) {
        Cursor c = db.query("canonical_addresses", new String[]{"_id"}, "address = ?", new String[]{address},
                null, null, "_id");
        try {
            if (c.moveToFirst()) return c.getLong(0);
        } finally {
            c.close();
        }
        boolean email = address.contains("@");
        c = db.query("canonical_addresses", new String[]{"_id", "address"}, null, null, null, null, "_id");
        try {
            while (c.moveToNext()) {
                String other = c.getString(1);
                if (other == null) continue;
                if (email ? other.equalsIgnoreCase(address)
                        : !other.contains("@") && PhoneNumberUtils.compare(other, address)) {
                    return c.getLong(0);
                }
            }
        } finally {
            c.close();
        }
        ContentValues values = new ContentValues();
        values.put("address", address);
        return db.insert("canonical_addresses", null, values);
    }

    /** Finds the thread whose recipients are exactly these addresses, or creates it. */
    long getOrCreateThreadId(SQLiteDatabase db, Collection<String> recipients) {
        TreeSet<Long> ids = new TreeSet<>();
        for (String recipient : recipients) {
            if (recipient == null) continue;
            String address = recipient.trim();
            if (address.length() == 0) continue;
            ids.add(getOrCreateCanonicalAddressId(db, address));
        }
        String recipientIds = TextUtils.join(" ", ids);
        Cursor c = db.query("threads", new String[]{"_id"}, "recipient_ids = ?", new String[]{recipientIds},
                null, null, "_id");
        try {
            if (c.moveToFirst()) return c.getLong(0);
        } finally {
            c.close();
        }
        ContentValues values = new ContentValues();
        values.put("date", System.currentTimeMillis());
        values.put("message_count", 0);
        values.put("recipient_ids", recipientIds);
        values.put("snippet", "");
        values.put("snippet_cs", 0);
        values.put("read", 1);
        values.put("type", ids.size() > 1 ? 1 : 0);
        values.put("error", 0);
        values.put("has_attachment", 0);
        return db.insert("threads", null, values);
    }

    /**
     * Recomputes date, message_count, snippet, read, error and has_attachment of a thread from its
     * messages. When dropIfEmpty is set and the thread has no message left, the thread goes.
     */
    void updateThread(SQLiteDatabase db, long threadId, boolean dropIfEmpty) {
        String[] args = {String.valueOf(threadId)};
        if (dropIfEmpty && count(db, "SELECT COUNT(*) FROM messages WHERE thread_id = ?", args) == 0) {
            db.delete("threads", "_id = ?", args);
            return;
        }
        ContentValues values = new ContentValues();
        values.put("message_count", count(db, "SELECT COUNT(*) FROM messages WHERE thread_id = ? AND " + NOT_DRAFT, args));
        values.put("read", count(db, "SELECT COUNT(*) FROM messages WHERE thread_id = ? AND read = 0 AND " + NOT_DRAFT, args) == 0 ? 1 : 0);
        values.put("error", count(db, "SELECT COUNT(*) FROM messages WHERE thread_id = ? AND"
                + " ((transport_type = 'sms' AND type = 5) OR (transport_type = 'mms' AND msg_box = 5))", args));
        values.put("has_attachment", count(db, "SELECT COUNT(*) FROM part JOIN pdu ON part.mid = pdu._id"
                + " WHERE pdu.thread_id = ? AND part.ct NOT IN ('text/plain', 'application/smil')", args) > 0 ? 1 : 0);

        Cursor c = db.rawQuery("SELECT transport_type, _id, body, sub, sub_cs, normalized_date FROM messages"
                + " WHERE thread_id = ? AND " + NOT_DRAFT + " ORDER BY normalized_date DESC, _id DESC LIMIT 1", args);
        try {
            if (c.moveToFirst()) {
                String snippet;
                int snippetCs = 0;
                if ("sms".equals(c.getString(0))) {
                    snippet = c.getString(2);
                } else {
                    snippet = c.getString(3);
                    if (!c.isNull(4)) snippetCs = c.getInt(4);
                    if (TextUtils.isEmpty(snippet)) {
                        snippet = firstText(db, c.getLong(1));
                        snippetCs = CharacterSets.UTF_8;
                    }
                }
                values.put("snippet", snippet == null ? "" : snippet);
                values.put("snippet_cs", snippetCs);
                if (!c.isNull(5)) values.put("date", c.getLong(5));
            } else {
                values.put("snippet", "");
                values.put("snippet_cs", 0);
            }
        } finally {
            c.close();
        }
        db.update("threads", values, "_id = ?", args);
    }

    void updateThreads(SQLiteDatabase db, Set<Long> threadIds, boolean dropIfEmpty) {
        for (Long id : threadIds) {
            if (id != null) updateThread(db, id, dropIfEmpty);
        }
    }

    private String firstText(SQLiteDatabase db, long msgId) {
        Cursor c = db.query("part", new String[]{"text"}, "mid = ? AND ct = ?",
                new String[]{String.valueOf(msgId), "text/plain"}, null, null, "seq, _id", "1");
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    static int count(SQLiteDatabase db, String sql, String[] args) {
        Cursor c = db.rawQuery(sql, args);
        try {
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            c.close();
        }
    }

    /** The distinct values of a long column over the rows matching where. */
    static Set<Long> longs(SQLiteDatabase db, String table, String column, String where, String[] args) {
        Set<Long> out = new HashSet<>();
        Cursor c = db.query(true, table, new String[]{column}, where, args, null, null, null, null);
        try {
            while (c.moveToNext()) {
                if (!c.isNull(0)) out.add(c.getLong(0));
            }
        } finally {
            c.close();
        }
        return out;
    }

    /** A copy of values keeping only the columns the table has. */
    static ContentValues only(ContentValues values, String[] columns) {
        ContentValues out = new ContentValues();
        if (values == null) return out;
        for (String column : columns) {
            if (values.containsKey(column)) {
                Object value = values.get(column);
                if (value == null) out.putNull(column);
                else if (value instanceof byte[]) out.put(column, (byte[]) value);
                else if (value instanceof Boolean) out.put(column, ((Boolean) value) ? 1 : 0);
                else if (value instanceof Float || value instanceof Double) out.put(column, ((Number) value).doubleValue());
                else if (value instanceof Number) out.put(column, ((Number) value).longValue());
                else out.put(column, value.toString());
            }
        }
        return out;
    }

    /** "(a) AND (b)" with b's arguments after a's; either side may be empty. */
    static String where(String a, String b) {
        if (TextUtils.isEmpty(a)) return TextUtils.isEmpty(b) ? null : b;
        if (TextUtils.isEmpty(b)) return a;
        return "(" + a + ") AND (" + b + ")";
    }

    /**
     * The projection with every plain column name the table or view lacks served as NULL, as the
     * phone's providers have many more columns than this stand-in keeps.
     */
    static String[] projection(SQLiteDatabase db, String table, String[] projection) {
        if (projection == null) return null;
        Set<String> known = new HashSet<>();
        Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null);
        try {
            while (c.moveToNext()) known.add(c.getString(c.getColumnIndex("name")).toLowerCase());
        } finally {
            c.close();
        }
        String[] out = new String[projection.length];
        for (int i = 0; i < projection.length; i++) {
            String column = projection[i];
            out[i] = column != null && column.matches("[A-Za-z_][A-Za-z0-9_]*") && !known.contains(column.toLowerCase())
                    ? "NULL AS " + column : column;
        }
        return out;
    }

    static String[] args(String[] a, String[] b) {
        ArrayList<String> out = new ArrayList<>();
        if (a != null) for (String s : a) out.add(s);
        if (b != null) for (String s : b) out.add(s);
        return out.isEmpty() ? null : out.toArray(new String[0]);
    }
}
