/*
 * Loads the stored draft for one thread on a background thread and hands it to the caller through
 * manager.mHandler. The draft lives in the app's files directory under DRAFT followed by the
 * thread id, so thread 42 uses DRAFT42. The file holds a Draft marshalled with ParcelableUtil and
 * is rebuilt through Draft.CREATOR.
 */
package com.project.materialmessaging.managers;

import android.util.Log;

import com.google.common.io.ByteStreams;
import com.project.materialmessaging.MmsWidgetProvider;
import com.project.materialmessaging.utils.ParcelableUtil;

import java.io.File;
import java.io.FileInputStream;

class GetDraftRunnable implements Runnable {

    /**
     * Starts as an empty Draft and is replaced by the file's contents; the posted callback reads
     * this field.
     */
    DraftsManager.Draft draft;
    final long threadId;
    final DraftsManager.GetDraftCallback getDraftCallback;
    final DraftsManager manager;

    GetDraftRunnable(DraftsManager manager, final long threadId, DraftsManager.GetDraftCallback getDraftCallback
    ) {
        this.manager = manager;
        this.threadId = threadId;
        this.getDraftCallback = getDraftCallback;
        this.draft = new DraftsManager.Draft();
    }

    public void run() {
        try {
            final File draftFile = new File(manager.mContext.getFilesDir(), "DRAFT" + threadId);
            // With no file, or with any exception while reading, the callback is never called.
            if (draftFile.exists()) {
                FileInputStream inputStream = new FileInputStream(draftFile);
                byte[] draftBytes = ByteStreams.toByteArray(inputStream);
                this.draft = (DraftsManager.Draft) ParcelableUtil.unmarshall(draftBytes, DraftsManager.Draft.CREATOR);
                Log.d(DraftsManager.class.getSimpleName(), "Message: " + draft.message);
                Log.d(DraftsManager.class.getSimpleName(), "Attachment: " + draft.attachment.length);
                Log.d(DraftsManager.class.getSimpleName(), "MimeType: " + draft.mime);
                Log.d(DraftsManager.class.getSimpleName(), "RawUri: " + draft.rawUri);
                inputStream.close();
                // The stored draft is consumed once it is handed out
                if (draft.exists()) {
                    // The file is cleared and the widget told to refresh before the callback is
                    // posted; a draft whose exists() is false is neither cleared nor delivered.
                    manager.clearDraft(threadId);
                    MmsWidgetProvider.notifyDatasetChanged(manager.mContext);
                    manager.mHandler.post(new Runnable() {
                        public void run() {
                            getDraftCallback.onDraftRetrieved(draft);
                        }
                    });
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
