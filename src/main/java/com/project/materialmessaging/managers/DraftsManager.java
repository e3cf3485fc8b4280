package com.project.materialmessaging.managers;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.project.materialmessaging.classes.Contact;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * One draft per thread, kept as a parcelled Draft in the file "DRAFT" + threadId of
 * getFilesDir(). SaveDraftRunnable writes it, GetDraftRunnable reads it and deletes it once handed
 * out. File work runs on one thread, in call order; callbacks come on the main thread (mHandler).
 */
public class DraftsManager {
    public static DraftsManager sInstance = new DraftsManager();

    Context mContext;
    Handler mHandler = new Handler(Looper.getMainLooper());
    /** Draft files are written and read on this one thread, in call order. */
    private final Executor mDraftFiles = Executors.newSingleThreadExecutor();

    /** Receives a stored draft on the main thread. */
    public interface GetDraftCallback {
        void onDraftRetrieved(Draft draft);
    }

    /** Called on the main thread once a draft file has been written. */
    public interface SaveDraftCallback {
        void onDraftSaved();
    }

    public void init(Context context) {
        mContext = context;
    }

    public boolean draftExists(int threadId) {
        return draftFile(threadId).exists();
    }

    /**
     * Hands the thread's draft to callback and deletes it. Nothing is called when there is none.
     */
    public void getDraft(int threadId, GetDraftCallback callback) {
        mDraftFiles.execute(new GetDraftRunnable(this, threadId, callback));
    }

    /**
     * Saves text and attachment as the thread's draft, with the attachment's source URI, whether
     * this is the draft of a new message and its placeholder message URI, and the recipients. An
     * existing draft keeps its new-message state. callback runs on the main thread after the write.
     */
    public void saveDraft(long threadId, String message, byte[] attachment, String mimeType, Uri rawUri,
                          boolean isNewMessageDraft, Uri uriOfNewMessageDraft, ArrayList<Contact> contacts,
                          SaveDraftCallback callback) {
        mDraftFiles.execute(new SaveDraftRunnable(this, message, attachment != null ? attachment : new byte[0],
                mimeType, rawUri, isNewMessageDraft, uriOfNewMessageDraft, threadId,
                contacts != null ? contacts : new ArrayList<Contact>(), callback));
    }

    public void clearDraft(long threadId) {
        File file = draftFile(threadId);
        if (file.exists() && !file.delete()) {
            Log.w(DraftsManager.class.getSimpleName(), "Could not delete " + file);
        }
    }

    File draftFile(long threadId) {
        return new File(mContext.getFilesDir(), "DRAFT" + threadId);
    }

    /**
     * One thread's draft as stored in its file: text, attachment (bytes, MIME type, source URI),
     * whether it belongs to a new message (and the placeholder message of that draft) and the
     * recipients of a new message. URIs are kept as strings; nothing here is ever null.
     */
    public static class Draft implements Parcelable {
        public static final Parcelable.Creator CREATOR = new DraftCreator();

        public String message = "";
        public byte[] attachment = new byte[0];
        public String mime = "";
        public String rawUri = "";
        public boolean isDraftNewMessage = false;
        public String uriOfNewMessageDraft = "";
        public ArrayList<Contact> contacts = new ArrayList<>();

        /** No draft. */
        public Draft() {
        }

        public Draft(String message, byte[] attachment, String mime, Uri rawUri,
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

        public Draft(Parcel in) {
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
}
