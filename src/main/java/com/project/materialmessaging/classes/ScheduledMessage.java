package com.project.materialmessaging.classes;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.google.common.io.ByteStreams;
import com.orm.SugarRecord;
import com.project.materialmessaging.caches.ContactsCache;
import com.project.materialmessaging.fragments.classes.MessagePayload;
import com.project.materialmessaging.fragments.classes.MessageThread;
import com.project.materialmessaging.managers.ExecutorManager;
import com.project.materialmessaging.managers.MessageManager;

import java.io.InputStream;
import java.util.ArrayList;

/**
 * A message waiting to be sent at mDate (Sugar record): its text, its recipients as
 * comma-separated numbers, and the URI and MIME type of its attachment ("" for none). The job
 * scheduler finds it by id when the time comes and calls send().
 */
public class ScheduledMessage extends SugarRecord {
    public String mMessage;
    public String mTelephones;
    public long mDate;
    public String mRawUri;
    public String mMimeType;

    public ScheduledMessage() {
    }

    public ScheduledMessage(String message, String telephones, long date, String rawUri, String mimeType) {
        mMessage = message;
        mTelephones = telephones;
        mDate = date;
        mRawUri = rawUri;
        mMimeType = mimeType;
    }

    /**
     * Sends the message through MessageManager off the main thread, to the thread of its
     * recipients, then deletes the record. An attachment that can no longer be read is left out.
     */
    public void send(final Context context) {
        ExecutorManager.mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                ArrayList<Contact> contacts = new ArrayList<>();
                ArrayList<String> names = new ArrayList<>();
                for (String number : (mTelephones == null ? "" : mTelephones).split(",")) {
                    if (TextUtils.isEmpty(number.trim())) continue;
                    Contact contact = ContactsCache.sInstance.getSync(context, number.trim());
                    contacts.add(contact);
                    names.add(contact.getName());
                }
                String text = mMessage == null ? "" : mMessage;
                byte[] bytes = readAttachment(context);
                boolean mms = bytes.length > 0 || contacts.size() > 1
                        || MessageManager.sInstance.shouldSmsBeSentAsMms(text);
                int threadId = contacts.isEmpty() ? -1 : MessageManager.sInstance.getThreadIdForContacts(contacts);
                MessageManager.sInstance.send(0, new MessagePayload(text, text.split("\n", -1).length, mms, bytes,
                        bytes.length > 0 ? mMimeType : "", contacts, threadId, TextUtils.join(", ", names),
                        MessageThread.Type.EXISTING_THREAD));
                delete();
            }
        });
    }

    private byte[] readAttachment(Context context) {
        if (TextUtils.isEmpty(mRawUri)) return new byte[0];
        try {
            InputStream in = context.getContentResolver().openInputStream(Uri.parse(mRawUri));
            try {
                return in == null ? new byte[0] : ByteStreams.toByteArray(in);
            } finally {
                if (in != null) in.close();
            }
        } catch (Exception e) {
            Log.w(ScheduledMessage.class.getSimpleName(), "Attachment unreadable: " + mRawUri, e);
            return new byte[0];
        }
    }
}
