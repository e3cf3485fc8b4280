/*
 * Lists contact groups not marked deleted, ordered by title, as choices, dropping groups whose
 * summary count is zero and giving the rest a member-count subtitle. resolve works in two steps.
 * One Data query collects the ids of contacts with a membership row for the chosen group id. Then
 * one Phone query per contact adds a Contact for each of that contact's numbers.
 */
package com.project.materialmessaging.fragments.adapters;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.project.materialmessaging.Messager;
import com.project.materialmessaging.R;
import com.project.materialmessaging.classes.Contact;
import com.project.materialmessaging.fragments.ThreadFragment;

import java.util.ArrayList;

/**
 * The contact groups popup of a new message: the visible groups with members. Choosing one adds
 * every member's phone number as a recipient chip.
 */
public class GroupsAdapterWithCallbacks extends ContactChoiceAdapter {

    public GroupsAdapterWithCallbacks(Messager activity, ThreadFragment fragment) {
        super(activity, fragment);
    }

    @Override
    ArrayList<Choice> loadChoices(Context context) {
        ArrayList<Choice> choices = new ArrayList<>();
        Cursor cursor = context.getContentResolver().query(ContactsContract.Groups.CONTENT_SUMMARY_URI,
                new String[]{ContactsContract.Groups._ID, ContactsContract.Groups.TITLE, ContactsContract.Groups.SUMMARY_COUNT},
                ContactsContract.Groups.DELETED + " = ?", new String[]{"0"}, ContactsContract.Groups.TITLE + " ASC");
        if (cursor == null) return choices;
        try {
            while (cursor.moveToNext()) {
                // Column 2 is SUMMARY_COUNT; a group with count 3 gets the thread_group_members
                // text formatted with 3, and a group with 0 is skipped.
                int count = cursor.getInt(2);
                if (count > 0) {
                    choices.add(new Choice(cursor.getLong(0), cursor.getString(1),
                            context.getString(R.string.thread_group_members, count)));
                }
            }
        } finally {
            cursor.close();
        }
        return choices;
    }

    /**
     * Members are the contacts with a group-membership row for the group; each phone number of
     * theirs becomes one recipient.
     */
    @Override
    ArrayList<Contact> resolve(Context context, Choice choice) {
        ArrayList<Contact> contacts = new ArrayList<>();
        ArrayList<String> contactIds = new ArrayList<>();
        // Matches membership rows by mimetype and by group row id equal to the chosen group's id.
        Cursor members = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                new String[]{ContactsContract.Data.CONTACT_ID},
                ContactsContract.Data.MIMETYPE + " = ? AND " + ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID + " = ?",
                new String[]{ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE, String.valueOf(choice.id)}, null);
        // A null query gives an empty recipient list.
        if (members == null) return contacts;
        try {
            while (members.moveToNext()) contactIds.add(String.valueOf(members.getLong(0)));
        } finally {
            members.close();
        }
        // Ids are gathered and the members cursor closed first, so only one cursor is open at a
        // time; a group of five members costs one query plus five.
        for (String contactId : contactIds) {
            Cursor phones = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER},
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{contactId}, null);
            // A member whose phone query returns null is skipped.
            if (phones == null) continue;
            try {
                while (phones.moveToNext()) contacts.add(new Contact(phones.getString(0), phones.getString(1)));
            } finally {
                phones.close();
            }
        }
        // A member with no phone number adds nothing, and one with two numbers adds two contacts.
        return contacts;
    }
}
