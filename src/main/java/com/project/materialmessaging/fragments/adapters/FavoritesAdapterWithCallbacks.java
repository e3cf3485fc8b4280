/*
 * Lists the phone rows of starred contacts as choices for ContactChoiceAdapter, ordered by display
 * name, using the phone row id, the name as title and the number as subtitle. resolve turns a
 * chosen row back into a single Contact from that title and subtitle without querying again.
 */
package com.project.materialmessaging.fragments.adapters;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.project.materialmessaging.Messager;
import com.project.materialmessaging.classes.Contact;
import com.project.materialmessaging.fragments.ThreadFragment;

import java.util.ArrayList;

/**
 * The favourites popup of a new message: one row per phone number of a starred contact. Choosing
 * one adds that number as a recipient chip.
 */
public class FavoritesAdapterWithCallbacks extends ContactChoiceAdapter {

    public FavoritesAdapterWithCallbacks(Messager activity, ThreadFragment fragment) {
        super(activity, fragment);
    }

    @Override
    ArrayList<Choice> loadChoices(Context context) {
        ArrayList<Choice> choices = new ArrayList<>();
        // STARRED is matched against "1"; a starred contact with two numbers gives two rows.
        Cursor cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone._ID, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER},
                ContactsContract.CommonDataKinds.Phone.STARRED + " = ?", new String[]{"1"},
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC");
        // A null query result gives an empty choice list.
        if (cursor == null) return choices;
        try {
            while (cursor.moveToNext()) {
                // Indices follow the projection: 0 row id, 1 display name, 2 number.
                choices.add(new Choice(cursor.getLong(0), cursor.getString(1), cursor.getString(2)));
            }
        } finally {
            // Closed in finally so the cursor is released even if reading throws.
            cursor.close();
        }
        return choices;
    }

    @Override
    ArrayList<Contact> resolve(Context context, Choice choice) {
        ArrayList<Contact> contacts = new ArrayList<>();
        // Title holds the name and subtitle the number, as loadChoices built them.
        contacts.add(new Contact(choice.title, choice.subtitle));
        return contacts;
    }
}
