package com.project.materialmessaging.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

/**
 * Phone number to contact name lookups through the contacts provider.
 */
public class ContactUtils {

    /**
     * Synchronous, so call it off the main thread. Returns the number itself when no contact
     * matches or the contacts cannot be read (no READ_CONTACTS).
     */
    public static String contactNameFromNumber(Context context, String number) {
        if (TextUtils.isEmpty(number)) {
            return number;
        }
        Cursor cursor = null;
        try {
            Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
            cursor = context.getContentResolver().query(uri,
                    new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                String name = cursor.getString(0);
                if (!TextUtils.isEmpty(name)) {
                    return name;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return number;
    }

    public static String getContactNameFromNumber(Context context, String number) {
        return contactNameFromNumber(context, number);
    }
}
