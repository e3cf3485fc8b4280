/*
 * Holds the attachment being composed and sends SMS and MMS for the whole process through the
 * single shared instance. Picked media, vCards and rotated images are read on ExecutorManager's
 * executor, checked against carrier size limits and stored in the attachment fields, and each
 * change is announced with a sticky ShowMmsPreview event. send chooses SMS or MMS from the
 * payload; for MMS it builds a SendReq, putting the attachment, text and then SMIL (placed first)
 * into the body, sizes it and persists it to the outbox before one of two transports sends it.
 * Failures and results reach the UI only as EventBus events and receiver broadcasts. init must
 * supply the Application before any method that reads mContext runs.
 */
package com.project.materialmessaging.managers;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.text.TextUtils;
import android.util.Log;

import com.android.mms.dom.smil.parser.SmilXmlSerializer;
import com.google.common.io.ByteStreams;
import com.google.common.io.Closer;
import com.project.materialmessaging.MaterialMessagingApp;
import com.project.materialmessaging.Messager;
import com.project.materialmessaging.MmsWidgetProvider;
import com.project.materialmessaging.R;
import com.project.materialmessaging.caches.ConversationsCache;
import com.project.materialmessaging.caches.ThreadCache.Message;
import com.project.materialmessaging.caches.ThreadCache.SmsMessage;
import com.project.materialmessaging.classes.Contact;
import com.project.materialmessaging.classes.LocalNotification;
import com.project.materialmessaging.fragments.ThreadFragment;
import com.project.materialmessaging.fragments.adapters.ConversationsAdapter;
import com.project.materialmessaging.fragments.callbacks.RetrieveConversation;
import com.project.materialmessaging.fragments.classes.MessagePayload;
import com.project.materialmessaging.fragments.classes.MessageThread;
import com.project.materialmessaging.fragments.classes.NotifyConversationUpdated;
import com.project.materialmessaging.fragments.classes.ResetMmsAttachmentSwitcher;
import com.project.materialmessaging.fragments.classes.ScrollToTopOnCursorChange;
import com.project.materialmessaging.fragments.classes.ShowMmsPreview;
import com.project.materialmessaging.fragments.classes.ThreadUpdate;
import com.project.materialmessaging.fragments.classes.VCard;
import com.google.android.mms.InvalidHeaderValueException;
import com.google.android.mms.MmsException;
import com.project.materialmessaging.mms.MmsSendProcessor;
import com.google.android.mms.pdu_alt.CharacterSets;
import com.google.android.mms.pdu_alt.EncodedStringValue;
import com.google.android.mms.pdu_alt.PduBody;
import com.google.android.mms.pdu_alt.PduComposer;
import com.google.android.mms.pdu_alt.PduHeaders;
import com.google.android.mms.pdu_alt.PduPart;
import com.google.android.mms.pdu_alt.PduPersister;
import com.google.android.mms.pdu_alt.SendReq;
import com.google.android.mms.smil.SmilHelper;
import com.project.materialmessaging.mms.statics.Telephony.Sms;
import com.google.android.mms.util_alt.SqliteWrapper;
import com.project.materialmessaging.receivers.MmsSentReceiver;
import com.project.materialmessaging.utils.Preferences;
import com.project.materialmessaging.utils.ResourceUtils;
import com.project.materialmessaging.utils.SprintUtils;
import com.project.materialmessaging.utils.ViewUtils;

import de.greenrobot.event.EventBus;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

public class MessageManager {

    /**
     * Expiry value put on every SendReq that getMmsPdu builds.
     */
    public static final long DEFAULT_EXPIRY_TIME = 604800;
    /**
     * Priority header value getMmsPdu sets; if setPriority throws InvalidHeaderValueException, the
     * delivery and read report headers after it in the same try block are skipped too.
     */
    public static final int DEFAULT_PRIORITY = 129;
    /**
     * Content-Location of the text part; addTextPart also derives the part's Content-ID from it by
     * dropping the extension, giving "text_0".
     */
    private static final String TEXT_PART_FILENAME = "text_0.txt";
    /**
     * One shared generator, used for temp send-file names and for the PendingIntent request codes
     * in sendSms.
     */
    private static Random mRandom = new Random();
    /**
     * Created eagerly, but mContext stays null until init is called, so string lookups and thread
     * queries need init first.
     */
    public static MessageManager sInstance = new MessageManager();
    /**
     * Bound to the main looper, so the attaching-status event and the delayed ThreadUpdate after a
     * failure run on the UI thread even when they are scheduled from executor tasks.
     */
    static Handler mHandler = new Handler(Looper.getMainLooper());
    Application mContext;
    /**
     * rawUri, mMimeType, mBytes and mType together describe the current attachment; their initial
     * values are the same ones clear() restores.
     */
    public Uri rawUri = Uri.parse("");
    public String mMimeType = "";
    /**
     * Only this field decides hasNonTextAttachment, so an attachment with a URI but zero bytes
     * counts as none.
     */
    public byte[] mBytes = new byte[0];
    /**
     * -1 when there is no attachment; otherwise one of ThreadFragment's request codes such as GIF,
     * IMAGE or CONTACT.
     */
    public int mType = -1;
    /**
     * True only while processMmsAttachmentSelection's task runs; its finally block sets it back to
     * false.
     */
    public boolean mIsAttaching = false;
    /**
     * IDLE, or SENDING while send's work runs on the executor. ThreadFragment checks it one second
     * after a send to decide whether to show the progress switchers.
     */
    public static final int IDLE = 0;
    public static final int SENDING = 1;
    public volatile int mMessageState = IDLE;
    /**
     * Parts of an MMS whose save waits for the storage permission; saveMms writes them once it is
     * granted.
     */
    public ArrayList mPendingSaveParts;
    /**
     * Thread id of mPendingSaveParts; -1 means no thread was recorded, which saveMms treats as a
     * match for any thread.
     */
    public int mPendingSaveThreadId = -1;
    /**
     * Scheduled one second after an attachment pick starts. If the pick finishes sooner, the
     * finally block removes it, so no AttachingStatusChanged event is posted for quick picks; it
     * reads mIsAttaching when it runs, not when it is scheduled.
     */
    Runnable mAttachingDelayChecker = new Runnable() {
        @Override
        public void run() {
            EventBus.getDefault().post(new AttachingStatusChanged(mIsAttaching));
        }
    };

    /**
     * Adds each contact's normalized number as a To address in list order, then sets From to the
     * device's own number. It changes and returns the same request object; send rejects an empty
     * contact list before any request is built.
     */
    private SendReq addFromAndRecipientsToRequest(ArrayList<Contact> contacts, SendReq sendReq) {
        for (Contact contact : contacts) {
            sendReq.addTo(new EncodedStringValue(contact.getNormalizedNumber()));
        }

        sendReq.setFrom(new EncodedStringValue(MaterialMessagingApp.getTelephoneNumber()));

        return sendReq;
    }

    /**
     * Adds at most one part. Empty data, such as the initial empty mBytes, adds nothing, so a
     * text-only MMS body holds just the text and SMIL parts.
     */
    private PduBody addMultimediaPart(byte[] data, String partMimeType, PduBody pduBody) {

        if (data.length > 0) {
            PduPart attachmentPart = new PduPart();

            attachmentPart.setName(mContext.getString(R.string.mms).getBytes());

            Log.d(ThreadFragment.class.getSimpleName(), "MimeType added to payload: " + partMimeType);
            attachmentPart.setContentType(partMimeType.getBytes());
            attachmentPart.setData(data);

            pduBody.addPart(attachmentPart);
        }

        return pduBody;
    }

    /**
     * The SMIL document is generated from the parts already in the body, so this must run after
     * the attachment and text parts are added. Inserting at index 0 makes SMIL the first part.
     */
    private PduBody addSmilPart(PduBody pduBody) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        SmilXmlSerializer.serialize(SmilHelper.createSmilDocument(pduBody), bos);
        PduPart smilPart = new PduPart();
        smilPart.setContentId("smil".getBytes());
        smilPart.setContentLocation("smil.xml".getBytes());
        smilPart.setContentType("application/smil".getBytes());
        smilPart.setData(bos.toByteArray());
        pduBody.addPart(0, smilPart);

        return pduBody;
    }

    /**
     * TextUtils.isEmpty already rejects null and zero length, so a null or empty message adds no
     * part and the body keeps only the attachment and SMIL.
     */
    private PduBody addTextPart(String message, PduBody pduBody) {
        if (!TextUtils.isEmpty(message) && message.length() > 0) {
            PduPart textPart = new PduPart();
            // 106 is the MIBenum of UTF-8
            textPart.setCharset(CharacterSets.UTF_8);
            textPart.setContentType("text/plain".getBytes());
            textPart.setContentLocation(TEXT_PART_FILENAME.getBytes());
            // For "text_0.txt" the last dot is at index 6, so substring(0, 6) yields "text_0"; a
            // name without a dot would be used whole.
            int index = TEXT_PART_FILENAME.lastIndexOf(".");
            String contentId = (index == -1) ? TEXT_PART_FILENAME
                    : TEXT_PART_FILENAME.substring(0, index);
            textPart.setContentId(contentId.getBytes());
            textPart.setName(mContext.getString(R.string.text).getBytes());
            textPart.setData(message.getBytes());

            pduBody.addPart(textPart);
        }

        return pduBody;
    }

    /**
     * Accepts null and already closed cursors, so callers can close without checking.
     */
    private static void closeCursor(Cursor cursor) {
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }

    /**
     * Picks the source by substrings of the URI: MMS part and as_vcard URIs are read directly as
     * bytes, while contact lookup URIs are resolved to a contact row whose vCard is streamed
     * through its lookup key. Any other URI returns a VCard with an empty name and zero bytes; the
     * name is filled only in the lookup branch. Read errors propagate as IOException.
     */
    public static VCard getvCardBytes(Context context, Uri uri) throws IOException {
        Log.d(MessageManager.class.getSimpleName(), "Uri: " + uri.toString());
        byte[] bytes = new byte[]{};
        String name = "";

        if (uri.toString().contains("mms/part") || uri.toString().contains("as_vcard")) {
            InputStream inputStream = context.getContentResolver().openInputStream(uri);
            // The finally block closes the stream even when reading throws.
            try {
                bytes = ByteStreams.toByteArray(inputStream);
            } finally {
                inputStream.close();
            }
        } else if (uri.toString().contains("lookup")) {
            Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
            // An empty result leaves name "" and bytes empty.
            if (cursor.moveToFirst()) {
                int idIdx = cursor.getColumnIndex(ContactsContract.Contacts._ID);
                long id = cursor.getLong(idIdx);

                // Re-queries the same contact by _ID on Contacts.CONTENT_URI; the vCard is read
                // only when that row exists.
                Uri fullPhoto = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);

                Cursor cursor2 = context.getContentResolver().query(fullPhoto, null, null, null, null);
                if (cursor2.moveToFirst()) {

                    // The lookup key and display name are taken from the first cursor's current
                    // row.
                    int lookUpKeyIdx = cursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY);
                    String lookUpKey = cursor.getString(lookUpKeyIdx);

                    int nameIdx = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
                    name = cursor.getString(nameIdx);

                    // The vCard URI is the lookup key appended to CONTENT_VCARD_URI, opened
                    // read-only through an asset file descriptor.
                    Uri uriVCard = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_VCARD_URI, lookUpKey);
                    AssetFileDescriptor fileDescriptor = context.getContentResolver().openAssetFileDescriptor(uriVCard, "r");
                    InputStream fis = fileDescriptor.createInputStream();

                    bytes = ByteStreams.toByteArray(fis);
                    fis.close();
                    fileDescriptor.close();
                }

                // The inner cursor is closed before the outer one, and only when the outer cursor
                // had a row.
                closeCursor(cursor2);
            }

            closeCursor(cursor);
        }

        return new VCard(name, bytes);
    }

    /**
     * Blocks the calling thread for one second, so it must not run on the main thread; send calls
     * it from its executor task after the send returns. The fetched thread is marked
     * EXISTING_THREAD before ConversationsAdapter opens it.
     */
    final void loadThread(int threadId) {
        SystemClock.sleep(1000); // wait before we load the thread
        ConversationsCache.sInstance.getFresh(mContext, threadId, new RetrieveConversation() {
            @Override
            public void onConversationRetrieved(MessageThread messageThread) {
                Log.d(MessageManager.class.getSimpleName(), "Name: " + messageThread.name);
                messageThread.type = MessageThread.Type.EXISTING_THREAD;
                ConversationsAdapter.loadThread(messageThread);
            }
        });
    }

    /**
     * Carrier threshold for text length; -1 disables the length rule in shouldSmsBeSentAsMms.
     */
    private int maxSmsLength() {
        return ConfigValuesManager.sInstance.getCarrierConfigValues().getInt("smsToMmsTextLengthThreshold");
    }

    /**
     * Writes the request to the MMS outbox only when no URI is given and returns the new row's
     * URI; an existing URI comes back unchanged. A failed persist throws MmsException before the
     * widget is refreshed.
     */
    private static Uri persistMmsMessage(Context context, Uri uri, SendReq sendReq) throws MmsException{
        if (uri == null) {
            uri = PduPersister.getPduPersister(context).persist(sendReq, Telephony.Mms.Outbox.CONTENT_URI, true, true, null);
            MmsWidgetProvider.notifyDatasetChanged(context);
        }

        return uri;
    }

    /**
     * Reads the bytes through mContext, scales them if JPEG, then compares with the carrier's
     * maxMessageSize using a strict greater-than: with a limit of 300000, a 300000-byte image is
     * accepted and a 300001-byte one is refused. On refusal only a notification is posted and the
     * current attachment is left as it was. The context argument is used only for the error
     * string.
     */
    final void processGifAndImage(Context context, Uri contentUri, String mimeType, int threadId) throws IOException {
        AnalyticsManager.sInstance.sendEvent(MessageManager.class.getSimpleName(), "processMmsAttachmentSelection", "IMAGE");

        byte[] bytes = ResourceUtils.scaleIfJpeg(mContext, mimeType, ResourceUtils.getBytes(mContext, contentUri));
        int maxMmsSize = ConfigValuesManager.sInstance.getCarrierConfigValues().getInt("maxMessageSize");

        if (bytes.length > maxMmsSize) {
            EventBus.getDefault().post(new LocalNotification(context.getString(R.string.mms_too_large)));
        } else {
            setBytes(bytes);
            setMimeType(mimeType);
            setUri(contentUri);
            // Only the exact MIME "image/gif" maps to GIF; every other type, PNG included, maps to
            // IMAGE.
            setType(mimeType.equals("image/gif") ? ThreadFragment.GIF : ThreadFragment.IMAGE);

            // -2 marks an attachment made without a thread
            if (threadId == -2) {
                // Sticky posting keeps the last preview event available to subscribers that
                // register afterwards.
                EventBus.getDefault().postSticky(new ShowMmsPreview(true));
            } else {
                EventBus.getDefault().postSticky(new ShowMmsPreview(threadId));
            }
        }
    }

    /**
     * Marks the thread as having failures, refreshes the conversation list, sets the row's box to
     * failed, then raises the failed-message notification, in that order.
     */
    private static void processMmsFailedToSend(Context context, Uri uri, int threadId) {
        Preferences.sInstance.setHasFailedMessages(threadId, true);
        EventBus.getDefault().post(new NotifyConversationUpdated());
        setMessageBoxFailed(context, uri, threadId);
        NotificationManager.sInstance.notifyThreadHasFailedMessages(threadId);
    }

    /**
     * A null URI means no outbox row exists, so there is nothing to mark failed: the user gets an
     * error notice and the thread is refreshed. Otherwise the existing row is marked failed.
     */
    private static void processSendMmsException(Context context, Uri uri, int threadId) {
        if (uri == null) {
            EventBus.getDefault().post(new LocalNotification(context.getString(R.string.error_sending_mms)));
            EventBus.getDefault().post(new ThreadUpdate(threadId));
        } else {
            processMmsFailedToSend(context, uri, threadId);
        }
    }

    /**
     * Re-splits the stored body and sends it again against the existing SMS row URI, so no new
     * outbox row is written. The message must be an SmsMessage, or the cast throws
     * ClassCastException.
     */
    public static void resendFailedSms(Context context, MessageThread messageThread, Message message) {
        ArrayList<String> messages = SimManager.sInstance.getSmsManager().divideMessage(message.getSmsMessage());
        MessageManager.sendSms(context, ((SmsMessage) message).getSmsUri(), messageThread.id, messages, messageThread.getSmsPhoneNumber(), messageThread.name);
    }

    /**
     * Uses the platform transport only when SprintUtils.useNewMms() is true and the request's
     * recorded size exceeds 200 * 1024 = 204800 bytes: a 300000-byte request goes that way, a
     * 150000-byte one goes to the custom system. The size is the value setMessageSize stored, not
     * the encoded PDU length. A null messageUri means the message is not yet persisted.
     */
    public static void sendMms(Context context, SendReq sendReq, int threadId, Uri messageUri) {
        AnalyticsManager.sInstance.sendEvent(MessageManager.class.getSimpleName(), "sendMms", "sendMms");

        if (SprintUtils.useNewMms() && sendReq.getMessageSize() > 200 * 1024) {
            sendMmsUsingNewSystem(context, messageUri, sendReq, threadId);
        } else {
            sendMmsUsingCustomSystem(context, messageUri, sendReq, threadId);
        }
    }

    /**
     * Persists if needed and runs MmsSendProcessor synchronously on the calling thread, which for
     * send is the executor.
     */
    private static void sendMmsUsingCustomSystem(Context context, Uri messageUri, SendReq sendReq, int threadId) {
        Log.d(MessageManager.class.getSimpleName(), "Message Size: " + sendReq.getMessageSize());
        try {
            messageUri = persistMmsMessage(context, messageUri, sendReq);
            MmsSendProcessor mmsSendProcessor = new MmsSendProcessor(context, messageUri, threadId);
            mmsSendProcessor.run();
        } catch (Exception e) {
            e.printStackTrace();
            processSendMmsException(context, messageUri, threadId);
        }
    }

    /**
     * Persists the message, encodes the PDU with PduComposer into a uniquely named file in the
     * cache directory, and passes a content URI for it to SmsManager.sendMultimediaMessage. The
     * outcome comes back as the MMS_SENT_RECEIVER broadcast carrying the message URI, thread id
     * and temp file.
     */
    private static void sendMmsUsingNewSystem(Context context, Uri messageUri, SendReq sendReq, int threadId) {
        try {
            messageUri = persistMmsMessage(context, messageUri, sendReq);
            // Math.abs of a random long gives names of the form "send.<n>.dat", so concurrent
            // sends write to different files.
            String fileName = "send." + String.valueOf(Math.abs(mRandom.nextLong())) + ".dat";

            File sendTempFile = new File(context.getCacheDir(), fileName);
            // The content URI's path is the same file name as the file written to the cache
            // directory.
            Uri sendFileTempUri = new Uri.Builder()
                    .authority("com.project.materialmessaging.utils.TempFileProvider")
                    .path(fileName)
                    .scheme(ContentResolver.SCHEME_CONTENT)
                    .build();

            // Closing the Closer closes both streams, so the file is fully written and closed
            // before the platform is asked to send it.
            Closer closer = Closer.create();
            FileOutputStream writer = closer.register(new FileOutputStream(sendTempFile));
            final ByteArrayInputStream pdu = closer.register(new ByteArrayInputStream(new PduComposer(context, sendReq).make()));
            ByteStreams.copy(pdu, writer);
            closer.close();

            Intent mmsSent = new Intent("com.project.materialmessaging.MMS_SENT_RECEIVER");
            mmsSent.putExtra("MMS_URI", messageUri);

            // The row id from the URI's last segment is the request code, giving each message its
            // own PendingIntent; FLAG_CANCEL_CURRENT replaces any earlier one with the same id. A
            // non-numeric segment throws NumberFormatException, which the catch below handles with
            // the row already persisted, so it is marked failed.
            int id = Integer.parseInt(messageUri.getLastPathSegment());
            mmsSent.putExtra("THREAD_ID", threadId);
            mmsSent.putExtra("TEMP_SEND_FILE", sendTempFile);

            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, mmsSent, PendingIntent.FLAG_CANCEL_CURRENT);

            SimManager.sInstance.getSmsManager().sendMultimediaMessage(
                    context,
                    sendFileTempUri,
                    null /*locationUrl*/,
                    null /*configOverrides*/,
                    pendingIntent);

        } catch (Exception e) {
            e.printStackTrace();
            processSendMmsException(context, messageUri, threadId);
        }
    }

    /**
     * Writes the message into the SMS outbox first, with the delivery report flag from
     * preferences, so a row exists before sending. It then refreshes the widget, splits the text
     * into carrier-sized pieces and sends them against that row.
     */
    public static void sendSms(Context context, int threadId, String message, String telephoneNumber, String recipientName) {
        Uri messageUri = Sms.addMessageToUri(context.getContentResolver(),
                Telephony.Sms.Outbox.CONTENT_URI,
                telephoneNumber, message, context.getString(R.string.message_to_send),
                System.currentTimeMillis(), true, Preferences.sInstance.getDeliveryReports(), threadId);

        MmsWidgetProvider.notifyDatasetChanged(context);
        ArrayList<String> messages = SimManager.sInstance.getSmsManager().divideMessage(message);
        sendSms(context, messageUri, threadId, messages, telephoneNumber, recipientName);
    }

    /**
     * Builds one sent and one delivered PendingIntent that every piece shares, each carrying the
     * row URI, thread id and recipient name. Request codes are random, so two sends usually get
     * separate PendingIntents; with FLAG_CANCEL_CURRENT an equal code would cancel the earlier
     * one.
     */
    private static void sendSms(Context context, Uri messageUri, int threadId, ArrayList messagePieces, String telephoneNumber, String recipientName) {
        AnalyticsManager.sInstance.sendEvent(MessageManager.class.getSimpleName(), "sendSms", "sendSms");

        Intent smsSent = new Intent("material_sms_sent_sms_receiver");
        smsSent.putExtra("MESSAGE_URI", messageUri.toString());
        smsSent.putExtra("THREAD_ID", threadId);
        smsSent.putExtra("RECIPIENT_NAME", recipientName);

        PendingIntent pendingIntentSend = PendingIntent.getBroadcast(context, mRandom.nextInt(), smsSent, PendingIntent.FLAG_CANCEL_CURRENT);
        ArrayList<PendingIntent> sentIntents = new ArrayList<PendingIntent>();
        sentIntents.add(pendingIntentSend);

        // The delivered intent is always built but is passed only when delivery reports are
        // enabled in preferences.
        PendingIntent pendingIntentDelivered = null;
        final ArrayList<PendingIntent> deliveredIntentsList = new ArrayList<PendingIntent>();
        Intent delivered = new Intent("material_sms_delivered_sms_receiver");
        delivered.putExtra("MESSAGE_URI", messageUri.toString());
        delivered.putExtra("THREAD_ID", threadId);
        delivered.putExtra("RECIPIENT_NAME", recipientName);
        pendingIntentDelivered = PendingIntent.getBroadcast(context, mRandom.nextInt(), delivered, PendingIntent.FLAG_CANCEL_CURRENT);
        deliveredIntentsList.add(pendingIntentDelivered);

        Log.d(MessageManager.class.getSimpleName(), "Telephone#: " + telephoneNumber);

        try {
            // When the carrier config asks for it, each piece goes out as its own text message
            // with the same sent intent, so the receiver gets one broadcast per piece. Otherwise
            // one multipart send gets single-element intent lists.
            if (ConfigValuesManager.sInstance.getCarrierConfigValues().getBoolean("sendMultipartSmsAsSeparateMessages")) {
                for (String messagePiece : (ArrayList<String>) messagePieces) {
                    SimManager.sInstance.getSmsManager().sendTextMessage(telephoneNumber, null, messagePiece, pendingIntentSend,
                            Preferences.sInstance.getDeliveryReports() ? pendingIntentDelivered : null);
                }
            } else {
                SimManager.sInstance.getSmsManager().sendMultipartTextMessage(telephoneNumber, null, messagePieces, sentIntents,
                        Preferences.sInstance.getDeliveryReports() ? deliveredIntentsList : null);
            }
        } catch (UnsupportedOperationException e) {
            e.printStackTrace();
            // caught so it doesnt crash the app; the outbox row is marked failed
            Sms.moveMessageToFolder(context, messageUri, Telephony.Sms.MESSAGE_TYPE_FAILED, 2);
            EventBus.getDefault().post(new LocalNotification(context.getString(R.string.not_a_wap_message)));
        }
    }

    /**
     * Sets the row's message box to failed, refreshes the widget, and posts ThreadUpdate on the
     * main thread one second later.
     */
    private static void setMessageBoxFailed(final Context context, Uri messageUri, final int threadId) {
        Log.d(MmsSentReceiver.class.getSimpleName(), "setMessageBoxFailed");

        ContentValues values = new ContentValues();
        values.put(Telephony.Mms.MESSAGE_BOX, Telephony.Mms.MESSAGE_BOX_FAILED);
        SqliteWrapper.update(context, context.getContentResolver(), messageUri, values, null, null);

        MmsWidgetProvider.notifyDatasetChanged(context);

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                EventBus.getDefault().post(new ThreadUpdate(threadId));
            }
        }, 1000);
    }

    /**
     * Sums the byte lengths of each part's name, content type, data, content ID, filename and
     * content location, skipping null fields; headers and encoding overhead are not counted. A
     * 1000-byte JPEG part adds 1000 plus 10 for "image/jpeg" plus its name bytes; the SMIL part
     * adds 4 + 8 + 16 for its ID, location and type plus the XML length.
     */
    private SendReq setMessageSize(SendReq sendReq, PduBody pduBody) {
        int size = 0;
        for (int i = 0; i < pduBody.getPartsNum(); i++) {
            PduPart part = pduBody.getPart(i);

            if (part.getName() != null) {
                size += part.getName().length;
            }

            if (part.getContentType() != null) {
                size += part.getContentType().length;
            }

            if (part.getData() != null) {
                size += part.getData().length;
            }

            if (part.getContentId() != null) {
                size += part.getContentId().length;
            }

            if (part.getFilename() != null) {
                size += part.getFilename().length;
            }

            if (part.getContentLocation() != null) {
                size += part.getContentLocation().length;
            }
        }

        sendReq.setMessageSize(size);

        return sendReq;
    }

    /**
     * Resets only the attachment fields; reset() also clears the attaching flag, send state and
     * pending saves.
     */
    public void clear() {
        rawUri = Uri.parse("");
        mMimeType = "";
        mBytes = new byte[]{};
        mType = -1;
    }

    /**
     * Order matters: the attachment and text parts go in first, the SMIL part is built from them
     * and put first, then the size is computed over all parts including SMIL before the body is
     * attached. The date is in seconds, milliseconds divided by 1000.
     */
    public SendReq getMmsPdu(ArrayList contacts, String message, byte[] bytes, String mimeType) {

        SendReq sendReq = new SendReq();
        sendReq = addFromAndRecipientsToRequest(contacts, sendReq);
        sendReq.setDate(Calendar.getInstance().getTimeInMillis() / 1000L);

        PduBody pduBody = new PduBody();
        pduBody = addMultimediaPart(bytes, mimeType, pduBody);
        pduBody = addTextPart(message, pduBody);
        pduBody = addSmilPart(pduBody);

        sendReq = setMessageSize(sendReq, pduBody);
        sendReq.setBody(pduBody);
        sendReq.setMessageClass("personal".getBytes());
        sendReq.setExpiry(DEFAULT_EXPIRY_TIME);

        try {
            sendReq.setPriority(DEFAULT_PRIORITY);
            sendReq.setDeliveryReport(PduHeaders.VALUE_NO);
            sendReq.setReadReport(PduHeaders.VALUE_NO);
        } catch (InvalidHeaderValueException e) {
        }

        return sendReq;
    }

    /**
     * Uses each contact's raw number, not the normalized one, and the set drops duplicate numbers
     * before the thread lookup; the long thread id is cast to int.
     */
    public int getThreadIdForContacts(ArrayList<Contact> contacts) {
        Set<String> recipients = new HashSet<>();
        for (Contact contact : contacts) {
            recipients.add(contact.getNumber());
        }
        return (int) Sms.getOrCreateThreadId(mContext, recipients);
    }

    public boolean hasNonTextAttachment() {
        return mBytes.length > 0;
    }

    public void init(Application context) {
        mContext = context;
    }

    /**
     * Returns true if any one holds: attachment bytes are present, length is above 1, or the text
     * rules in shouldSmsBeSentAsMms apply.
     */
    public boolean isMmsMessage(String message, int length) {
        if (hasNonTextAttachment() || length > 1 || shouldSmsBeSentAsMms(message)) {
            return true;
        }

        return false;
    }

    /**
     * Runs on the executor with thread id -2, so the preview event is posted without a thread.
     * Unlike processMmsAttachmentSelection, it does not set mIsAttaching, and any exception
     * becomes the image-scaling error notice.
     */
    public void processGiphyImoji(final Context context, final Uri contentUri, final String mimeType) {
        ExecutorManager.mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    MessageManager.this.processGifAndImage(context, contentUri, mimeType, -2);
                } catch (Exception e) {
                    e.printStackTrace();
                    EventBus.getDefault().post(new LocalNotification(context.getString(R.string.error_attempting_to_scale_image)));
                }
            }
        });
    }

    /**
     * Runs on the executor and branches on the request code. Each media branch reads the bytes,
     * checks them against the carrier's maxMessageSize, stores the MIME type, bytes, URI and type,
     * and posts a sticky ShowMmsPreview. The finally block clears the flag, cancels the delayed
     * checker and posts ResetMmsAttachmentSwitcher, including after an early return or any
     * Throwable.
     */
    public void processMmsAttachmentSelection(final Activity activity, final int threadId, final int requestCode, final Intent data) {
        ExecutorManager.mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    mIsAttaching = true;
                    mHandler.postDelayed(mAttachingDelayChecker, 1000);

                    switch (requestCode) {
                        // No size check is applied to vCards.
                        case ThreadFragment.CONTACT:
                            AnalyticsManager.sInstance.sendEvent(MessageManager.class.getSimpleName(), "processMmsAttachmentSelection", "CONTACT");
                            final Uri contactUri = data.getData();
                            setMimeType("text/vcard");
                            VCard vCard = getvCardBytes(activity, contactUri);
                            setBytes(vCard.bytes);
                            setUri(contactUri);
                            setType(requestCode);
                            EventBus.getDefault().postSticky(new ShowMmsPreview(threadId));
                            break;
                        case ThreadFragment.CAMERA_SHOT:
                            AnalyticsManager.sInstance.sendEvent(MessageManager.class.getSimpleName(), "processMmsAttachmentSelection", "CAMERA_SHOT");
                            // The photo is read from the current temp file URI and scaled only if
                            // it is JPEG; no size check follows.
                            byte[] cameraBytes = ResourceUtils.scaleIfJpeg(mContext, "image/jpeg", ResourceUtils.getBytes(mContext, ResourceUtils.getCurrentTempFileUri()));
                            setBytes(cameraBytes);
                            setMimeType("image/jpeg");
                            setUri(ResourceUtils.getCurrentTempFileUri());
                            setType(requestCode);
                            EventBus.getDefault().postSticky(new ShowMmsPreview(threadId));
                            break;
                        case ThreadFragment.RECORD_VIDEO:
                            AnalyticsManager.sInstance.sendEvent(MessageManager.class.getSimpleName(), "processMmsAttachmentSelection", "RECORD_VIDEO");

                            byte[] videoBytes = ResourceUtils.getBytes(mContext, ResourceUtils.getCurrentTempFileUri());
                            Log.d(MessageManager.class.getSimpleName(), "Bytes: " + videoBytes.length);

                            int maxMessageSize = ConfigValuesManager.sInstance.getCarrierConfigValues().getInt("maxMessageSize");

                            // Video uses greater-or-equal, so a video of exactly maxMessageSize
                            // bytes is refused, while images of that size are accepted.
                            if (videoBytes.length >= maxMessageSize) {
                                EventBus.getDefault().post(new LocalNotification(activity.getString(R.string.mms_too_large)));
                            } else {
                                setUri(ResourceUtils.getCurrentTempFileUri());
                                setType(requestCode);
                                setMimeType(ResourceUtils.getMimeType("", videoBytes));
                                setBytes(videoBytes);
                                EventBus.getDefault().postSticky(new ShowMmsPreview(threadId));
                            }
                            break;
                        case ThreadFragment.RECORD_AUDIO:
                        case ThreadFragment.AUDIO:
                            AnalyticsManager.sInstance.sendEvent(MessageManager.class.getSimpleName(), "processMmsAttachmentSelection", "AUDIO");
                            Uri contentUri = data.getData();
                            byte[] audioBytes = ResourceUtils.getBytes(mContext, contentUri);

                            int audioMaxMessageSize = ConfigValuesManager.sInstance.getCarrierConfigValues().getInt("maxMessageSize");

                            if (audioBytes.length >= audioMaxMessageSize) {
                                EventBus.getDefault().post(new LocalNotification(activity.getString(R.string.mms_too_large)));
                                // Leaving run here still runs the finally block.
                                return;
                            } else {
                                String mimeType = ResourceUtils.getMimeType("", audioBytes);
                                setMimeType(mimeType);
                                setBytes(audioBytes);
                                setUri(contentUri);
                                setType(requestCode);
                                EventBus.getDefault().postSticky(new ShowMmsPreview(threadId));
                            }
                            break;
                        case ThreadFragment.RINGTONE_PICKER:
                            AnalyticsManager.sInstance.sendEvent(MessageManager.class.getSimpleName(), "processMmsAttachmentSelection", "RINGTONE_PICKER");
                            // Changes no attachment field; stores the picked ringtone URI for this
                            // thread. A missing extra throws, and the Throwable catch then posts
                            // the image-scaling error notice.
                            Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                            Preferences.sInstance.setThreadsRingtoneUri(uri.toString(), threadId);
                            break;
                        case ThreadFragment.IMAGE_URL:
                            AnalyticsManager.sInstance.sendEvent(MessageManager.class.getSimpleName(), "processMmsAttachmentSelection", "IMAGE_URL");

                            // The intent's action string holds the image URL, which is downloaded
                            // on the executor thread.
                            byte[] urlImageBytes = ResourceUtils.getBytesFromUrl(data.getAction());
                            String mimeTypeFromUrl = ResourceUtils.getMimeType("", urlImageBytes);

                            byte[] bytes = ResourceUtils.scaleIfJpeg(mContext, mimeTypeFromUrl, urlImageBytes);

                            int maxMmsSize = ConfigValuesManager.sInstance.getCarrierConfigValues().getInt("maxMessageSize");

                            if (bytes.length > maxMmsSize) {
                                EventBus.getDefault().post(new LocalNotification(activity.getString(R.string.mms_too_large)));
                            } else {
                                setBytes(bytes);
                                // The MIME type is detected again from the possibly re-encoded
                                // bytes rather than reusing mimeTypeFromUrl.
                                setMimeType(ResourceUtils.getMimeType("", bytes));
                                setUri(Uri.parse(data.getAction()));
                                setType(requestCode);
                                EventBus.getDefault().postSticky(new ShowMmsPreview(threadId));
                            }
                            break;
                        case ThreadFragment.VIDEO:
                            AnalyticsManager.sInstance.sendEvent(MessageManager.class.getSimpleName(), "processMmsAttachmentSelection", "VIDEO");
                            Uri videoUri = data.getData();
                            byte[] pickedVideoBytes = ResourceUtils.getBytes(mContext, videoUri);
                            Log.d(MessageManager.class.getSimpleName(), "Bytes: " + pickedVideoBytes.length);

                            int videoMaxMessageSize = ConfigValuesManager.sInstance.getCarrierConfigValues().getInt("maxMessageSize");

                            if (pickedVideoBytes.length >= videoMaxMessageSize) {
                                EventBus.getDefault().post(new LocalNotification(activity.getString(R.string.mms_too_large)));
                            } else {
                                setUri(videoUri);
                                setType(requestCode);
                                setMimeType(ResourceUtils.getMimeType("", pickedVideoBytes));
                                setBytes(pickedVideoBytes);
                                EventBus.getDefault().postSticky(new ShowMmsPreview(threadId));
                            }
                            break;
                        case ThreadFragment.IMAGE:
                        case ThreadFragment.GIF:
                            // The MIME type is sniffed from the bytes read here, and
                            // processGifAndImage then reads the same URI again for scaling.
                            final Uri intentDataUri = data.getData();
                            byte[] imageBytes = ResourceUtils.getBytes(mContext, intentDataUri);
                            processGifAndImage(mContext, intentDataUri, ResourceUtils.getMimeType("", imageBytes), threadId);
                            break;
                        default:
                            break;
                    }
                } catch (Throwable e) {
                    EventBus.getDefault().post(new LocalNotification(activity.getString(R.string.error_attempting_to_scale_image)));
                    e.printStackTrace();
                } finally {
                    mIsAttaching = false;
                    mHandler.removeCallbacks(mAttachingDelayChecker);
                    EventBus.getDefault().postSticky(new ResetMmsAttachmentSwitcher());
                }
            }
        });
    }

    /**
     * The image is rotated 90 degrees, scaled to the carrier's size and dimension limits, then
     * re-encoded as PNG into mBytes, which is then the attachment's MIME type.
     */
    public void rotateAttachment(final Messager messager, final int threadId) {
        ExecutorManager.mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                messager.showProgress();
                messager.showChipsProgress();

                // mBytes must hold a decodable image. rawUri and mType are not changed, so only
                // the bytes and MIME type reflect the rotation.
                Bitmap bitmap = BitmapFactory.decodeByteArray(mBytes, 0, mBytes.length);
                Bitmap rotatedBitmap = ResourceUtils.rotateBitmap(bitmap, 90);
                bitmap.recycle();

                int maxImageWidth = ConfigValuesManager.sInstance.getCarrierConfigValues().getInt("maxImageWidth");
                int maxImageHeight = ConfigValuesManager.sInstance.getCarrierConfigValues().getInt("maxImageHeight");

                int maxMessageSize = ConfigValuesManager.sInstance.getCarrierConfigValues().getInt("maxMessageSize");

                rotatedBitmap = ViewUtils.scaleImageFromImage(rotatedBitmap, maxMessageSize, maxImageWidth, maxImageHeight);

                byte[] rotatedBytes = ViewUtils.bitmapToBytes(rotatedBitmap, Bitmap.CompressFormat.PNG);
                rotatedBitmap.recycle();

                setBytes(rotatedBytes);
                setMimeType("image/png");
                EventBus.getDefault().postSticky(new ShowMmsPreview(threadId));

                messager.hideProgress();
                messager.hideChipsProgress();
            }
        });
    }


    /**
     * An empty contact list only posts a notice. Otherwise the executor task marks SENDING, asks
     * the list to scroll to top, sends as MMS or SMS and returns to IDLE in the finally block. For
     * a new thread shown in display child 1 it then opens the thread; an exception from sending
     * skips that step.
     */
    public void send(final int currentDisplayChild, final MessagePayload payload) {

        if (payload.mContacts.size() == 0) {
            EventBus.getDefault().post(new LocalNotification(mContext.getString(R.string.bad_recipient_list)));
        } else {
            ExecutorManager.mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    mMessageState = SENDING;
                    try {
                    EventBus.getDefault().post(new ScrollToTopOnCursorChange());

                    if (payload.mIsMmsMessage) {
                        SendReq sendReq = MessageManager.this.getMmsPdu(payload.mContacts, payload.mMessage, payload.mAttachmentBytes, payload.mAttachmentMime);
                        // A null URI tells sendMms the message is not yet persisted, so it is
                        // written to the outbox there.
                        MessageManager.sendMms(mContext, sendReq, payload.mThreadId, null);
                    } else {
                        MessageManager.sendSms(mContext, payload.mThreadId, payload.mMessage, payload.getSmsPhoneNumber(), payload.mName);
                    }
                    } finally {
                        mMessageState = IDLE;
                    }

                    // Existing threads are already open; loadThread runs only for other thread
                    // types when display child 1 is showing.
                    if (payload.mType != MessageThread.Type.EXISTING_THREAD && currentDisplayChild == 1) {
                        loadThread(payload.mThreadId);
                    }
                }
            });
        }
    }

    /**
     * Drops everything pending: the attachment, the attaching flag and the sending state. Used when
     * the user discards an unsaved message.
     */
    public void reset() {
        clear();
        mIsAttaching = false;
        mMessageState = IDLE;
        mPendingSaveParts = null;
        mPendingSaveThreadId = -1;
        EventBus.getDefault().postSticky(new ResetMmsAttachmentSwitcher());
    }

    /**
     * Saves the MMS parts that waited for the storage permission, when they belong to thread.
     */
    public void saveMms(Messager messager, MessageThread thread) {
        // Copied to a local before the fields are cleared so the save works on that list.
        final ArrayList parts = mPendingSaveParts;
        // Saves when parts exist and either no thread is given, no thread was recorded, or the ids
        // match. With parts pending for thread 7, a call for thread 9 saves nothing and keeps them
        // pending.
        if (parts != null && (thread == null || mPendingSaveThreadId == -1 || thread.id == mPendingSaveThreadId)) {
            mPendingSaveParts = null;
            mPendingSaveThreadId = -1;
            ResourceUtils.processMmsAttachmentSave(messager, parts);
        }
    }

    /**
     * Stores the caller's array reference itself as the attachment bytes.
     */
    public void setBytes(byte[] bytes) {
        this.mBytes = bytes;
    }

    public void setMimeType(String mimeType) {
        this.mMimeType = mimeType;
    }

    public void setType(int type) {
        this.mType = type;
    }

    public void setUri(Uri uri) {
        this.rawUri = uri;
    }

    /**
     * With a threshold of 160, a 200-character message goes as MMS. A threshold of -1 skips the
     * length rule, leaving only the multipart rule, which applies only when the force-multipart
     * preference is on.
     */
    public boolean shouldSmsBeSentAsMms(String message) {
        return (maxSmsLength() != -1 && message.length() > maxSmsLength()) ||
                (SimManager.sInstance.getSmsManager().divideMessage(message).size() > 1 && Preferences.sInstance.getForceSendMultiPartSmsAsMms());
    }
}
