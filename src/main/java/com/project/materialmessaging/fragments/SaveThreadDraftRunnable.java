package com.project.materialmessaging.fragments;

import android.content.Context;
import android.net.Uri;

import com.project.materialmessaging.classes.Contact;
import com.project.materialmessaging.managers.DraftsManager;

import java.util.ArrayList;

/**
 * Writes one draft in full through DraftsManager: text, attachment with its MIME type and source
 * URI, whether it is the draft of a new message (with its placeholder message URI) and the
 * recipients. DraftSavedCallback tells the user once the file is written.
 */
class SaveThreadDraftRunnable implements Runnable {

    final Context context;
    final int threadId;
    final String message;
    final byte[] attachment;
    final String mimeType;
    final Uri rawUri;
    final boolean isNewMessageDraft;
    final Uri uriOfNewMessageDraft;
    final ArrayList<Contact> contacts;

    SaveThreadDraftRunnable(Context context, int threadId, String message, byte[] attachment, String mimeType, Uri rawUri,
                           boolean isNewMessageDraft, Uri uriOfNewMessageDraft, ArrayList<Contact> contacts) {
        this.context = context;
        this.threadId = threadId;
        this.message = message;
        this.attachment = attachment;
        this.mimeType = mimeType;
        this.rawUri = rawUri;
        this.isNewMessageDraft = isNewMessageDraft;
        this.uriOfNewMessageDraft = uriOfNewMessageDraft;
        this.contacts = contacts;
    }

    @Override
    public void run() {
        DraftsManager.sInstance.saveDraft(threadId, message, attachment, mimeType, rawUri,
                isNewMessageDraft, uriOfNewMessageDraft, contacts, new DraftSavedCallback(this));
    }
}
