package com.project.materialmessaging.caches;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.Log;

import com.project.materialmessaging.classes.Contact;

import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Looks numbers up in the contacts provider (ContactsContract.PhoneLookup) and keeps the answers:
 * a Contact with the display name and photo URI, or one with only the number when nobody has it.
 * The answers are dropped whenever the contacts change.
 */
public class ContactsCache {

    public static ContactsCache sInstance = new ContactsCache();

    private static final String[] PROJECTION = {
            ContactsContract.PhoneLookup.DISPLAY_NAME,
            ContactsContract.PhoneLookup.PHOTO_URI
    };

    private final Map<String, Contact> mContacts = new ConcurrentHashMap<>();

    public void init(Context context) {
        try {
            context.getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true,
                    new ContentObserver(new Handler(Looper.getMainLooper())) {
                        @Override
                        public void onChange(boolean selfChange) {
                            mContacts.clear();
                        }
                    });
        } catch (Exception e) {
            Log.w(ContactsCache.class.getSimpleName(), "No contacts provider to observe", e);
        }
    }

    /**
     * The contact for number; blocks on the provider the first time, so call it off the main
     * thread.
     */
    public Contact getSync(Context context, String number) {
        if (number == null) number = "";
        String key = PhoneNumberUtils.normalizeNumber(number);
        if (TextUtils.isEmpty(key)) key = number;
        Contact contact = mContacts.get(key);
        if (contact != null) return contact;

        contact = new Contact(number);
        if (!TextUtils.isEmpty(number)) {
            Cursor cursor = null;
            try {
                Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
                cursor = context.getContentResolver().query(uri, PROJECTION, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    String photo = cursor.getString(1);
                    contact = new Contact(cursor.getString(0), number, photo == null ? null : Uri.parse(photo));
                }
            } catch (Exception e) {
                Log.w(ContactsCache.class.getSimpleName(), "Contact lookup failed for " + number, e);
            } finally {
                if (cursor != null) cursor.close();
            }
        }
        mContacts.put(key, contact);
        return contact;
    }

    /**
     * The contact's photo, or null when it has none or it cannot be read. Blocks.
     */
    public Bitmap getPhotoSync(Context context, Contact contact) {
        if (contact == null || contact.getAvatar() == null) return null;
        InputStream in = null;
        try {
            in = context.getContentResolver().openInputStream(contact.getAvatar());
            return in == null ? null : BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            Log.w(ContactsCache.class.getSimpleName(), "No photo for " + contact, e);
            return null;
        } finally {
            if (in != null) try { in.close(); } catch (Exception ignored) { }
        }
    }
}
