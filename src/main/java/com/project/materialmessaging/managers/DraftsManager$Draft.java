package com.project.materialmessaging.managers;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.project.materialmessaging.classes.Contact;

import java.util.ArrayList;

/**
 * One thread's draft as stored in its file: text, attachment (bytes, MIME type, source URI),
 * whether it belongs to a new message (and the placeholder message of that draft) and the
 * recipients of a new message. URIs are kept as strings; nothing here is ever null.
 */
public class DraftsManager$Draft implements Parcelable {
    public static final Parcelable.Creator CREATOR = new DraftsManager$Draft$1();

    public String message = "";
    public byte[] attachment = new byte[0];
    public String mime = "";
    public String rawUri = "";
    public boolean isDraftNewMessage = false;
    public String uriOfNewMessageDraft = "";
    public ArrayList<Contact> contacts = new ArrayList<>();

    /** No draft. */
    public DraftsManager$Draft() {
    }

    public DraftsManager$Draft(String message, byte[] attachment, String mime, Uri rawUri,
                               boolean isDraftNewMessage, Uri uriOfNewMessageDraft, ArrayList contacts) {
        this.message = message != null ? message : "";
        this.attachment = attachment != null ? attachment : new byte[0];
        this.mime = mime != null ? mime : "";
        this.rawUri = rawUri != null ? rawUri.toString() : "";
        this.isDraftNewMessage = isDraftNewMessage;
        this.uriOfNewMessageDraft = uriOfNewMessageDraft != null ? uriOfNewMessageDraft.toString() : "";
        if (contacts != null) {
            this.contacts = new ArrayList<Contact>(contacts);
        }
    }

    public DraftsManager$Draft(Parcel in) {
        message = in.readString();
        attachment = in.createByteArray();
        mime = in.readString();
        rawUri = in.readString();
        isDraftNewMessage = in.readInt() != 0;
        uriOfNewMessageDraft = in.readString();
        in.readList(contacts, Contact.class.getClassLoader());
    }

    /**
     * A draft is worth restoring when it has text or an attachment.
     */
    public boolean exists() {
        return !TextUtils.isEmpty(message) || attachment.length != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(message);
        out.writeByteArray(attachment);
        out.writeString(mime);
        out.writeString(rawUri);
        out.writeInt(isDraftNewMessage ? 1 : 0);
        out.writeString(uriOfNewMessageDraft);
        out.writeList(contacts);
    }
}
