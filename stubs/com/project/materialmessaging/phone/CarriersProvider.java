/*
 * Stand-in for the phone's APN table, content://telephony/carriers (and carriers/current,
 * carriers/preferapn, carriers/<id>), which Robolectric lacks. It holds one current APN whose MMSC
 * URL comes from the system property mmsc.url, else http://127.0.0.1:<mmsc.port, 8899>/mms: the
 * MMSC stand-in on this machine. Rows can be added, changed and removed like on a phone.
 */
package com.project.materialmessaging.phone;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

/**
 * SQLite-backed APN provider over the carriers table of TelephonyDatabase.
 */
public class CarriersProvider extends ContentProvider {

    private static final int CARRIERS = 1, CARRIER_ID = 2, CURRENT = 3, PREFER_APN = 4;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI("telephony", "carriers", CARRIERS);
        MATCHER.addURI("telephony", "carriers/#", CARRIER_ID);
        MATCHER.addURI("telephony", "carriers/current", CURRENT);
        MATCHER.addURI("telephony", "carriers/preferapn", PREFER_APN);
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

    private static String[] filter(int match, Uri uri) {
        switch (match) {
            case CARRIER_ID:
                return new String[]{"_id = ?", uri.getLastPathSegment()};
            case CURRENT:
            case PREFER_APN:
                return new String[]{"current = ?", "1"};
            default:
                return null;
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int match = MATCHER.match(uri);
        if (match == UriMatcher.NO_MATCH) return null;
        SQLiteDatabase wdb = db().getWritableDatabase();
        // The row seeded from the properties follows them, so a test may pick the MMSC's port late.
        ContentValues mmsc = new ContentValues();
        mmsc.put("mmsc", TelephonyDatabase.mmscFromProperties());
        wdb.update("carriers", mmsc, "mmsc_from_property = ?", new String[]{"1"});

        String[] f = filter(match, uri);
        String where = TelephonyDatabase.where(f == null ? null : f[0], selection);
        String[] args = TelephonyDatabase.args(f == null ? null : new String[]{f[1]}, selectionArgs);
        Cursor c = wdb.query("carriers", TelephonyDatabase.projection(wdb, "carriers", projection), where, args, null, null,
                TextUtils.isEmpty(sortOrder) ? "_id" : sortOrder, match == PREFER_APN ? "1" : null);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public String getType(Uri uri) {
        int match = MATCHER.match(uri);
        return match == CARRIERS ? "vnd.android.cursor.dir/telephony-carrier"
                : match == UriMatcher.NO_MATCH ? null : "vnd.android.cursor.item/telephony-carrier";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (MATCHER.match(uri) != CARRIERS) return null;
        ContentValues v = TelephonyDatabase.only(values, TelephonyDatabase.CARRIER_COLUMNS);
        v.remove("_id");
        v.put("mmsc_from_property", 0);
        long id = db().getWritableDatabase().insert("carriers", null, v);
        if (id < 0) return null;
        getContext().getContentResolver().notifyChange(Uri.parse("content://telephony/carriers"), null);
        return Uri.parse("content://telephony/carriers/" + id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = MATCHER.match(uri);
        if (match == UriMatcher.NO_MATCH) return 0;
        ContentValues v = TelephonyDatabase.only(values, TelephonyDatabase.CARRIER_COLUMNS);
        v.remove("_id");
        // A row given its own MMSC no longer follows the properties.
        if (v.containsKey("mmsc")) v.put("mmsc_from_property", 0);
        if (v.size() == 0) return 0;
        String[] f = filter(match, uri);
        int count = db().getWritableDatabase().update("carriers", v,
                TelephonyDatabase.where(f == null ? null : f[0], selection),
                TelephonyDatabase.args(f == null ? null : new String[]{f[1]}, selectionArgs));
        if (count > 0) getContext().getContentResolver().notifyChange(Uri.parse("content://telephony/carriers"), null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = MATCHER.match(uri);
        if (match == UriMatcher.NO_MATCH) return 0;
        String[] f = filter(match, uri);
        int count = db().getWritableDatabase().delete("carriers",
                TelephonyDatabase.where(f == null ? null : f[0], selection),
                TelephonyDatabase.args(f == null ? null : new String[]{f[1]}, selectionArgs));
        if (count > 0) getContext().getContentResolver().notifyChange(Uri.parse("content://telephony/carriers"), null);
        return count;
    }
}
