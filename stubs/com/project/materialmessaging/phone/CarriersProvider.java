/*
 * Stand-in for the phone's APN table, which Robolectric lacks. It serves just the URI the app reads,
 * content://telephony/carriers/current (TransactionSettings): one current APN whose MMSC URL is the
 * system property mmsc.url, else http://127.0.0.1:<mmsc.port, 8899>/mms, the MMSC stand-in here.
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
 * SQLite-backed APN provider over the carriers table of TelephonyDatabase; read-only.
 */
public class CarriersProvider extends ContentProvider {

    private static final int CURRENT = 1;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI("telephony", "carriers/current", CURRENT);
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

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (MATCHER.match(uri) != CURRENT) return null;
        SQLiteDatabase wdb = db().getWritableDatabase();
        // The row seeded from the properties follows them, so a test may pick the MMSC's port late.
        ContentValues mmsc = new ContentValues();
        mmsc.put("mmsc", TelephonyDatabase.mmscFromProperties());
        wdb.update("carriers", mmsc, "mmsc_from_property = ?", new String[]{"1"});

        Cursor c = wdb.query("carriers", TelephonyDatabase.projection(wdb, "carriers", projection),
                TelephonyDatabase.where("current = ?", selection), TelephonyDatabase.args(new String[]{"1"}, selectionArgs),
                null, null, TextUtils.isEmpty(sortOrder) ? "_id" : sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }
}
