package com.project.materialmessaging.mms;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony;
import android.text.TextUtils;
import android.util.Log;

/**
 * The MMS settings of the current APN: the MMSC URL and the MMS proxy address and port, read from
 * the current rows of content://telephony/carriers whose type includes MMS.
 */
public class TransactionSettings {

    private static final Uri CURRENT_APN_URI = Uri.withAppendedPath(Telephony.Carriers.CONTENT_URI, "current");

    private static final String[] APN_PROJECTION = {
            Telephony.Carriers.TYPE,
            Telephony.Carriers.MMSC,
            Telephony.Carriers.MMSPROXY,
            Telephony.Carriers.MMSPORT
    };

    /** Port used when the APN names a proxy but no port. */
    private static final int DEFAULT_PROXY_PORT = 80;

    private String mServiceCenter;
    private String mProxyAddress;
    private int mProxyPort = -1;

    /**
     * Reads the first current MMS APN; with none, the URL and proxy stay unset.
     */
    public TransactionSettings(Context context) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(CURRENT_APN_URI, APN_PROJECTION, null, null, null);
            if (cursor == null) {
                Log.e(TransactionSettings.class.getSimpleName(), "No APN table");
                return;
            }
            while (cursor.moveToNext()) {
                if (!isMmsApn(cursor.getString(0))) {
                    continue;
                }
                String mmsc = cursor.getString(1);
                mServiceCenter = mmsc == null ? null : mmsc.trim();
                mProxyAddress = cursor.getString(2);
                if (isProxySet()) {
                    String port = cursor.getString(3);
                    try {
                        mProxyPort = TextUtils.isEmpty(port) ? DEFAULT_PROXY_PORT : Integer.parseInt(port.trim());
                    } catch (NumberFormatException e) {
                        Log.e(TransactionSettings.class.getSimpleName(), "Bad MMS proxy port: " + port);
                        mProxyPort = DEFAULT_PROXY_PORT;
                    }
                }
                break;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /** An APN of no stated type serves every type; otherwise "mms" or "*" must be listed. */
    private static boolean isMmsApn(String types) {
        if (TextUtils.isEmpty(types)) {
            return true;
        }
        for (String type : types.split(",")) {
            String t = type.trim();
            if (t.equals("mms") || t.equals("*")) {
                return true;
            }
        }
        return false;
    }

    public String getMmscUrl() {
        return mServiceCenter;
    }

    public String getProxyAddress() {
        return mProxyAddress;
    }

    public int getProxyPort() {
        return mProxyPort;
    }

    public boolean isProxySet() {
        return mProxyAddress != null && mProxyAddress.trim().length() != 0;
    }
}
