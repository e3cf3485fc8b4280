package com.project.materialmessaging.managers;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.project.materialmessaging.classes.Contact;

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
    /** Draft files are written and read on this one thread, in call order. */
    private final Executor mDraftFiles = Executors.newSingleThreadExecutor();

    /** Receives a stored draft on the main thread. */
    public interface GetDraftCallback {
        void onDraftRetrieved(DraftsManager$Draft draft);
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
     * Saves text and attachment as the thread's draft, with the attachment's source URI, whether
     * this is the draft of a new message and its placeholder message URI, and the recipients. An
     * existing draft keeps its new-message state. callback runs on the main thread after the write.
     */
    public void saveDraft(long threadId, String message, byte[] attachment, String mimeType, Uri rawUri,
                          boolean isNewMessageDraft, Uri uriOfNewMessageDraft, ArrayList<Contact> contacts,
                          SaveDraftCallback callback) {
        mDraftFiles.execute(new DraftsManager$1(this, message, attachment != null ? attachment : new byte[0],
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
}
