/*
 * Writes a thread's draft to DRAFT followed by the thread id in the app's files directory, then
 * tells the caller through manager.mHandler. run first reads any existing file to carry over its
 * new-message fields. It then marshals a fresh Draft with ParcelableUtil and overwrites the file
 * through a Guava Closer. GetDraftRunnable reads the same file name back through Draft.CREATOR.
 */
package com.project.materialmessaging.managers;

import android.net.Uri;
import android.util.Log;

import com.google.common.io.ByteStreams;
import com.google.common.io.Closer;
import com.project.materialmessaging.utils.ParcelableUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;

class SaveDraftRunnable implements Runnable {
    final String message;
    final byte[] attachment;
    final String mimeType;
    final Uri rawUri;
    final boolean isNewMessageDraft;
    final Uri uriOfNewMessageDraft;
    final long threadId;
    final ArrayList contacts;
    final DraftsManager.SaveDraftCallback saveDraftCallback;
    final DraftsManager manager;

    SaveDraftRunnable(DraftsManager manager,
                    String message, byte[] attachment,
                    String mimeType, Uri rawUri,
                    boolean isNewMessageDraft, Uri uriOfNewMessageDraft,
                    long threadId, ArrayList contacts,
                    DraftsManager.SaveDraftCallback saveDraftCallback
    ) {
        this.manager = manager;
        this.message = message;
        this.attachment = attachment;
        this.mimeType = mimeType;
        this.rawUri = rawUri;
        this.isNewMessageDraft = isNewMessageDraft;
        this.uriOfNewMessageDraft = uriOfNewMessageDraft;
        this.threadId = threadId;
        this.contacts = contacts;
        this.saveDraftCallback = saveDraftCallback;
    }

    public void run() {
        Log.d(DraftsManager.class.getSimpleName(), "Message: " + message);
        // attachment must not be null: its length is read here, before the try, so a null would
        // throw out of run with no callback.
        Log.d(DraftsManager.class.getSimpleName(), "Attachment: " + attachment.length);
        Log.d(DraftsManager.class.getSimpleName(), "MimeType: " + mimeType);
        Log.d(DraftsManager.class.getSimpleName(), "RawUri: " + String.valueOf(rawUri));
        try {
            boolean isDraftNewMessage = isNewMessageDraft;
            Uri uriOfDraftNewMessage = uriOfNewMessageDraft;
            File draftFile = new File(manager.mContext.getFilesDir(), "DRAFT" + threadId);
            // An existing draft keeps its original new-message state
            if (draftFile.exists()) {
                FileInputStream inputStream = new FileInputStream(draftFile);
                byte[] draftBytes;
                // The try/finally closes the input stream even if reading fails, before the draft
                // is parsed.
                try {
                    draftBytes = ByteStreams.toByteArray(inputStream);
                } finally {
                    inputStream.close();
                }
                DraftsManager.Draft draft = (DraftsManager.Draft) ParcelableUtil.unmarshall(draftBytes, DraftsManager.Draft.CREATOR);
                isDraftNewMessage = draft.isDraftNewMessage;
                // The stored URI is kept as a string in the Draft and parsed back here, so the
                // constructor's isNewMessageDraft and uriOfNewMessageDraft take effect only when
                // no file exists yet.
                uriOfDraftNewMessage = Uri.parse(draft.uriOfNewMessageDraft);
            }
            byte[] data = ParcelableUtil.marshall(
                    new DraftsManager.Draft(
                            message, attachment,
                            mimeType, rawUri,
                            isDraftNewMessage, uriOfDraftNewMessage,
                            contacts));
            // createNewFile does nothing when the file exists; FileOutputStream then truncates it,
            // so the old draft is fully replaced rather than appended to.
            draftFile.createNewFile();
            Closer closer = Closer.create();
            ByteArrayInputStream input = closer.register(new ByteArrayInputStream(data));
            FileOutputStream output = closer.register(new FileOutputStream(draftFile));
            ByteStreams.copy(input, output);
            output.flush();
            // Closer.close closes the registered streams in reverse order of registration.
            closer.close();
            // The callback is posted only after a complete write; any exception in the try is
            // printed and onDraftSaved is never called.
            manager.mHandler.post(new Runnable() {

                public void run() {
                    saveDraftCallback.onDraftSaved();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
