package com.project.materialmessaging.managers;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.common.io.Files;
import com.project.materialmessaging.MmsWidgetProvider;
import com.project.materialmessaging.classes.Contact;
import com.project.materialmessaging.utils.ParcelableUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * One draft per thread, kept as a parcelled DraftsManager$Draft in the file "DRAFT" + threadId of
 * getFilesDir(). DraftsManager$1 writes it, DraftsManager$3 reads it and deletes it once handed
 * out. File work runs on one thread, in call order; callbacks come on the main thread (mHandler).
 */
public class DraftsManager {
    public static DraftsManager sInstance = new DraftsManager();

    Context mContext;
    Handler mHandler = new Handler(Looper.getMainLooper());
    /** A save and the contacts added to it right after must reach the file in that order. */
    private final Executor mDraftFiles = Executors.newSingleThreadExecutor();

    /**
     * Receives a stored draft on the main thread. The whole draft goes to onDraftRetrieved, which
     * by default hands its text to draftLoaded; implement the one you need.
     */
    public interface GetDraftCallback {
        default void onDraftRetrieved(DraftsManager$Draft draft) {
            draftLoaded(draft.message);
        }

        default void draftLoaded(String draft) {
        }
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
        mDraftFiles.execute(new DraftsManager$3(this, threadId, callback));
    }

    /**
     * Saves text and attachment as the thread's draft; the widget is refreshed once it is written.
     */
    public void saveDraft(int threadId, String message, byte[] attachment, String mimeType) {
        saveDraft(threadId, message, attachment, mimeType, null, false, Uri.EMPTY, null, new RefreshWidget());
    }

    /**
     * The full form: also the attachment's source URI, whether this is the draft of a new message
     * and its placeholder message URI, and the recipients. An existing draft keeps its new-message
     * state. callback runs on the main thread after the write.
     */
    public void saveDraft(long threadId, String message, byte[] attachment, String mimeType, Uri rawUri,
                          boolean isNewMessageDraft, Uri uriOfNewMessageDraft, ArrayList<Contact> contacts,
                          SaveDraftCallback callback) {
        mDraftFiles.execute(new DraftsManager$1(this, message, attachment != null ? attachment : new byte[0],
                mimeType, rawUri, isNewMessageDraft, uriOfNewMessageDraft, threadId,
                contacts != null ? contacts : new ArrayList<Contact>(), callback));
    }

    /**
     * Stores the recipients of a new conversation with its draft, so they come back as chips.
     * Does nothing when the thread has no draft.
     */
    public void putDraftPreviewContacts(final int threadId, final ArrayList<Contact> contacts, final Context context) {
        mDraftFiles.execute(new PreviewContacts(threadId, contacts, context));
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

    class RefreshWidget implements SaveDraftCallback {
        public void onDraftSaved() {
            MmsWidgetProvider.notifyDatasetChanged(mContext);
        }
    }

    class PreviewContacts implements Runnable {
        final int threadId;
        final ArrayList<Contact> contacts;
        final Context context;

        PreviewContacts(int threadId, ArrayList<Contact> contacts, Context context) {
            this.threadId = threadId;
            this.contacts = contacts;
            this.context = context;
        }

        public void run() {
            File file = draftFile(threadId);
            if (!file.exists()) {
                return;
            }
            try {
                DraftsManager$Draft draft = (DraftsManager$Draft) ParcelableUtil.unmarshall(Files.toByteArray(file), DraftsManager$Draft.CREATOR);
                draft.contacts = contacts != null ? new ArrayList<Contact>(contacts) : new ArrayList<Contact>();
                Files.write(ParcelableUtil.marshall(draft), file);
                MmsWidgetProvider.notifyDatasetChanged(context);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
