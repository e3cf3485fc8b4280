package com.project.materialmessaging.fragments;

import android.content.Context;
import android.net.Uri;

import com.project.materialmessaging.classes.Contact;
import com.project.materialmessaging.managers.DefaultMessagingAppStatusManager;
import com.project.materialmessaging.managers.ExecutorManager;

import java.util.ArrayList;

/**
 * The draft of a conversation that is not stored yet, kept until this app is confirmed as the
 * default messaging app (only that app may write messages). Then AddOutboxMessageRunnable inserts
 * the placeholder outbox row the draft belongs to and saves the draft against it.
 */
class SaveNewConversationDraftListener implements DefaultMessagingAppStatusManager.DefaultAppListener {

    final ThreadFragment fragment;
    final ArrayList<Contact> contacts;
    final int threadId;
    final Context context;
    final String message;
    final byte[] attachment;
    final String mimeType;
    final Uri rawUri;

    SaveNewConversationDraftListener(ThreadFragment fragment, Context context, int threadId, String message, byte[] attachment,
                                     String mimeType, Uri rawUri, ArrayList<Contact> contacts) {
        this.fragment = fragment;
        this.context = context;
        this.threadId = threadId;
        this.message = message;
        this.attachment = attachment;
        this.mimeType = mimeType;
        this.rawUri = rawUri;
        this.contacts = contacts;
    }

    @Override
    public void onDefaultApp() {
        ExecutorManager.mExecutor.execute(new AddOutboxMessageRunnable(this));
    }
}
