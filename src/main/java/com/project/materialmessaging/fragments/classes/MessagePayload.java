package com.project.materialmessaging.fragments.classes;

import android.text.TextUtils;

import com.project.materialmessaging.classes.Contact;
import com.project.materialmessaging.managers.MessageManager;
import com.project.materialmessaging.utils.Preferences;

import java.util.ArrayList;

/**
 * One message to send: text, pending attachment, recipients and the thread they belong to.
 * Whether it goes out as MMS is one decision kept under two names: mIsMmsMessage (read by
 * MessageManager) and mMmsRequired (read by ThreadFragment) are always assigned together.
 */
public class MessagePayload {

    public String mMessage;
    public int mLineCount;
    public boolean mIsMmsMessage;
    public boolean mMmsRequired;
    public byte[] mAttachmentBytes;
    public String mAttachmentMime;
    public ArrayList<Contact> mContacts;
    public int mThreadId;
    public String mName;
    public MessageThread.Type mType;

    public MessagePayload(String message, int lineCount, boolean isMms, byte[] attachmentBytes,
                          String attachmentMime, ArrayList<Contact> contacts, int threadId,
                          String name, MessageThread.Type type) {
        mMessage = message;
        mLineCount = lineCount;
        mIsMmsMessage = mMmsRequired = isMms;
        mAttachmentBytes = attachmentBytes == null ? new byte[0] : attachmentBytes;
        mAttachmentMime = attachmentMime == null ? "" : attachmentMime;
        mContacts = contacts == null ? new ArrayList<Contact>() : contacts;
        mThreadId = threadId;
        mName = name;
        mType = type;
    }

    /**
     * The text typed in the editor, with MessageManager's pending attachment and no recipients
     * yet; setThread adds them. "a\nb" counts two lines.
     */
    public MessagePayload(String message) {
        this(message, message.split("\n", -1).length,
                MessageManager.sInstance.isMmsMessage(message, 0),
                MessageManager.sInstance.mBytes, MessageManager.sInstance.mMimeType,
                null, -1, "", MessageThread.Type.TEMP_THREAD);
    }

    /**
     * Takes recipients, id, name and type from thread, appends the thread's signature after two
     * newlines ("hi" with "sig" gives "hi\n\nsig") and decides SMS or MMS for that many
     * recipients.
     */
    public MessagePayload setThread(MessageThread thread) {
        mContacts = thread.contacts == null ? new ArrayList<Contact>() : thread.contacts;
        mThreadId = thread.id;
        mName = thread.name;
        mType = thread.type;
        String signature = Preferences.sInstance.getThreadSpecificSignature(thread.id);
        if (!TextUtils.isEmpty(signature)) mMessage = mMessage + "\n\n" + signature;
        mIsMmsMessage = mMmsRequired = MessageManager.sInstance.isMmsMessage(mMessage, mContacts.size());
        return this;
    }

    /**
     * The number an SMS goes to: the first recipient's.
     */
    public String getSmsPhoneNumber() {
        return mContacts.isEmpty() ? "" : mContacts.get(0).getNumber();
    }
}
