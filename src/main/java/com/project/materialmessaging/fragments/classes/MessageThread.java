package com.project.materialmessaging.fragments.classes;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;

import com.project.materialmessaging.caches.ConversationsCache;
import com.project.materialmessaging.classes.Contact;
import com.project.materialmessaging.fragments.callbacks.ContactImageListener;

import java.util.ArrayList;

/**
 * A conversation as the screens see it: its thread id (-1 for none stored yet), recipients, title
 * and picture, and how it was opened (Type). The sendTo* fields carry what another app shared.
 * Posted as a sticky EventBus event to open it in the thread screen.
 */
public class MessageThread implements Parcelable {

    public enum Type {
        EXISTING_THREAD,
        TEMP_THREAD,
        SENDTO,
        SEND_TO_WITH_TEXT,
        SEND_TO_WITH_URI
    }

    public int id = -1;
    public Type type = Type.TEMP_THREAD;
    public String name = "";
    public ArrayList<Contact> contacts = new ArrayList<>();
    public int messageCount;
    /** Id of a message to scroll to once the thread shows (from a search result), or -1. */
    public int prescrollToMessage = -1;
    /** The conversation picture; null until loaded. Not parcelled. */
    public BitmapDrawable conversationImage;

    public String sendToAddress;
    public String sendToMessage;
    public String sendToMime;
    public Uri sendToUri;

    public MessageThread() {
    }

    private MessageThread(Parcel in) {
        id = in.readInt();
        type = Type.values()[in.readInt()];
        name = in.readString();
        contacts = in.createTypedArrayList(Contact.CREATOR);
        messageCount = in.readInt();
        prescrollToMessage = in.readInt();
        sendToAddress = in.readString();
        sendToMessage = in.readString();
        sendToMime = in.readString();
        sendToUri = in.readParcelable(Uri.class.getClassLoader());
    }

    /**
     * Calls listener on the main thread once conversationImage is set: at once when it already
     * is, otherwise after ConversationsCache has drawn it.
     */
    public void loadConversationImage(Context context, final ContactImageListener listener) {
        if (conversationImage != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.contactImageRetrieved();
                }
            });
            return;
        }
        ConversationsCache.sInstance.getContactImageForThread(context, this, new ConversationsCache.BitmapCallback() {
            @Override
            public void bitmapLoaded(Bitmap bitmap) {
                listener.contactImageRetrieved();
            }
        });
    }

    /**
     * The number an SMS goes to: the first recipient's, or the shared address when there are no
     * recipients yet, e.g. a thread opened from "smsto:555".
     */
    public String getSmsPhoneNumber() {
        if (contacts != null && !contacts.isEmpty()) return contacts.get(0).getNumber();
        return sendToAddress == null ? "" : sendToAddress;
    }

    public boolean isExistingThread() {
        return type == Type.EXISTING_THREAD;
    }

    /**
     * Every recipient's number, in order.
     */
    public ArrayList<String> getTelephones() {
        ArrayList<String> telephones = new ArrayList<>();
        if (contacts != null) {
            for (Contact contact : contacts) telephones.add(contact.getNumber());
        }
        return telephones;
    }

    public boolean isGroup() {
        return contacts != null && contacts.size() > 1;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(type.ordinal());
        dest.writeString(name);
        dest.writeTypedList(contacts);
        dest.writeInt(messageCount);
        dest.writeInt(prescrollToMessage);
        dest.writeString(sendToAddress);
        dest.writeString(sendToMessage);
        dest.writeString(sendToMime);
        dest.writeParcelable(sendToUri, flags);
    }

    public static final Parcelable.Creator<MessageThread> CREATOR = new Parcelable.Creator<MessageThread>() {
        public MessageThread createFromParcel(Parcel in) {
            return new MessageThread(in);
        }

        public MessageThread[] newArray(int size) {
            return new MessageThread[size];
        }
    };
}
