package com.project.materialmessaging.classes;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

/**
 * A recipient: a number, the name the contacts provider has for it (or the number itself when it
 * has none) and the contact's photo URI, if any. Parcelable, so threads and drafts can carry it.
 */
public class Contact implements Parcelable {

    private final String mName;
    private final String mNumber;
    private final Uri mAvatar;

    public Contact(String number) {
        this(number, number);
    }

    public Contact(String name, String number) {
        this(name, number, null);
    }

    public Contact(String name, String number, Uri avatar) {
        mNumber = number == null ? "" : number;
        mName = TextUtils.isEmpty(name) ? mNumber : name;
        mAvatar = avatar;
    }

    private Contact(Parcel in) {
        mName = in.readString();
        mNumber = in.readString();
        mAvatar = in.readParcelable(Uri.class.getClassLoader());
    }

    public String getName() {
        return mName;
    }

    public String getNumber() {
        return mNumber;
    }

    /**
     * The number without separators, e.g. "(555) 123-4567" gives "5551234567".
     */
    public String getNormalizedNumber() {
        return PhoneNumberUtils.normalizeNumber(mNumber);
    }

    /**
     * The contact's photo URI, or null.
     */
    public Uri getAvatar() {
        return mAvatar;
    }

    @Override
    public String toString() {
        return mName + " <" + mNumber + ">";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mName);
        dest.writeString(mNumber);
        dest.writeParcelable(mAvatar, flags);
    }

    public static final Parcelable.Creator<Contact> CREATOR = new Parcelable.Creator<Contact>() {
        public Contact createFromParcel(Parcel in) {
            return new Contact(in);
        }

        public Contact[] newArray(int size) {
            return new Contact[size];
        }
    };
}
