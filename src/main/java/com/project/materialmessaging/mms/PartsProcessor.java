/*
 * Stores an incoming MMS retrieve confirmation in the inbox and then notifies the user about it.
 * processRegularPduAttachments collects the recipients, rejects a message with no recipients or no
 * parts, and stops early for blacklisted senders. It then resolves the thread and asks
 * checkIfIsDuplicate whether the thread's last message already carries the same parts. Only a
 * message that is not a duplicate is persisted, after which the widget is refreshed and the stored
 * parts are fetched through the thread cache. The cache callback hands the notification work to
 * the shared executor, while sameParts and dataOf compare bodies byte by byte.
 */
package com.project.materialmessaging.mms;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony;
import android.util.Log;

import com.project.materialmessaging.MmsWidgetProvider;
import com.project.materialmessaging.R;
import com.project.materialmessaging.caches.ThreadCache;
import com.project.materialmessaging.fragments.adapters.ThreadAdapterWithCallbacks;
import com.project.materialmessaging.fragments.helpers.MmsViewProcessing;
import com.project.materialmessaging.listeners.MmsPartsListener;
import com.project.materialmessaging.managers.ExecutorManager;
import com.project.materialmessaging.managers.NotificationManager;
import com.project.materialmessaging.managers.SquareManager;
import com.google.android.mms.MmsException;
import com.google.android.mms.pdu_alt.MultimediaMessagePdu;
import com.google.android.mms.pdu_alt.PduBody;
import com.google.android.mms.pdu_alt.PduHeaders;
import com.google.android.mms.pdu_alt.PduPart;
import com.google.common.io.ByteStreams;
import com.google.android.mms.pdu_alt.PduPersister;
import com.google.android.mms.pdu_alt.RetrieveConf;
import com.project.materialmessaging.mms.statics.Telephony.Sms;
import com.project.materialmessaging.utils.BlacklistUtils;
import com.project.materialmessaging.utils.MmsChannelTools;
import com.splunk.mint.Mint;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

/**
 * Processes a received MMS: stores it in the inbox and notifies the user about it.
 */

public class PartsProcessor {

    /**
     * Queries the thread's rows with the adapter projection and inspects only the last row
     * returned; if that row is an MMS retrieve confirmation in the inbox, it loads that message
     * and compares its body with conf's. Any exception gives false, including the
     * NullPointerException a null cursor raises at moveToLast and a ClassCastException if the
     * loaded PDU is another type.
     */
    private static boolean checkIfIsDuplicate(Context context, RetrieveConf conf, long threadId) {
        Cursor c = null;

        try {
            Uri uri = ContentUris.withAppendedId(Telephony.Threads.CONTENT_URI, threadId);
            c = context.getContentResolver().query(uri, ThreadAdapterWithCallbacks.PROJECTION, null, null, null);

            // A repeat of any earlier row in the thread is not detected, because only the last row
            // is compared.
            if (c.moveToLast() && c.getString(c.getColumnIndex("transport_type")).equals("mms")) {
                int type = c.getInt(c.getColumnIndex(Telephony.Mms.MESSAGE_TYPE));
                int msgBox = c.getInt(c.getColumnIndex(Telephony.Mms.MESSAGE_BOX));

                if (type == PduHeaders.MESSAGE_TYPE_RETRIEVE_CONF && msgBox == Telephony.Mms.MESSAGE_BOX_INBOX) {
                    Uri mmsUri = ContentUris.withAppendedId(Telephony.Mms.CONTENT_URI, c.getInt(c.getColumnIndex(Telephony.Mms._ID)));
                    MultimediaMessagePdu lastMmsConf = (MultimediaMessagePdu) PduPersister.getPduPersister(context).load(mmsUri);

                    if (sameParts(context, lastMmsConf.getBody(), conf.getBody())) {
                        Log.d(PartsProcessor.class.getSimpleName(), "Check Duplicate: true");
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            // Any failure is treated as "not a duplicate"
        } finally {
            // Closing in finally releases the cursor on the early return, on the exception path
            // and on the normal path alike.
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }

        Log.d(PartsProcessor.class.getSimpleName(), "Check Duplicate: false");
        return false;
    }

    /**
     * PduBody has no equals of its own: bodies are equal when their parts have the same content
     * types and data, in the same order. A loaded part keeps its data in the provider.
     */
    private static boolean sameParts(Context context, PduBody a, PduBody b) throws IOException {
        // For example, a body of 2 parts against one of 3 returns false here without reading any
        // part data.
        if (a.getPartsNum() != b.getPartsNum()) return false;
        for (int i = 0; i < a.getPartsNum(); i++) {
            // Parts are compared by index, so the same parts in a different order do not match;
            // Arrays.equals also treats two null arrays as equal.
            if (!Arrays.equals(a.getPart(i).getContentType(), b.getPart(i).getContentType())
                    || !Arrays.equals(dataOf(context, a.getPart(i)), dataOf(context, b.getPart(i)))) return false;
        }
        return true;
    }

    private static byte[] dataOf(Context context, PduPart part) throws IOException {
        // In-memory data wins when present; a part with neither data nor a URI yields null, so two
        // such parts compare as equal. Otherwise the whole stream is read into memory.
        if (part.getData() != null || part.getDataUri() == null) return part.getData();
        InputStream in = context.getContentResolver().openInputStream(part.getDataUri());
        try {
            return ByteStreams.toByteArray(in);
        } finally {
            in.close();
        }
    }

    /**
     * Process MMS parts
     * @param context
     * @param retrieveConf
     */
    public static void processRegularPduAttachments(final Context context, RetrieveConf retrieveConf) throws MmsException {
        // Final so the anonymous listener and Runnable below can read it.
        final HashSet<String> recipients;

        try {
            recipients = MmsChannelTools.getRecipients(retrieveConf);
            // Neither IllegalArgumentException is caught below, since only MmsException is. Both
            // reach the caller, as a failure to store the message does after it is logged, so the
            // caller downloads it again.
            if (recipients.size() == 0) {
                throw new IllegalArgumentException("No recipients in the mms");
            } else if (retrieveConf != null && retrieveConf.getBody() != null
                    && retrieveConf.getBody().getPartsNum() == 0) {
                throw new IllegalArgumentException("No parts in the mms");
            }

            // The blacklist check takes a list, so the set is copied into one.
            ArrayList<String> addr = new ArrayList<>(recipients);

            // A blacklisted message is dropped silently: nothing is stored and no notification is
            // sent.
            if (BlacklistUtils.isBlacklisted(addr))
                return;

            // The thread id comes from the full recipient set, so the same set of addresses maps
            // to the same conversation.
            final long threadId = Sms.getOrCreateThreadId(context, recipients);

            if (!checkIfIsDuplicate(context, retrieveConf, threadId)) {
                // The returned URI ends in the new row id, which the parts lookup below parses as
                // an int.
                Uri uri = PduPersister.getPduPersister(context).persist(retrieveConf, Telephony.Mms.Inbox.CONTENT_URI, true, true, null);

                // Refresh the widget, then load the stored parts to notify the user
                MmsWidgetProvider.notifyDatasetChanged(context);

                ThreadCache.sInstance.getMmsParts(context, Integer.parseInt(uri.getLastPathSegment()), new MmsPartsListener() {
                    /**
                     * Fetch the contents of the mms and notify the user
                     *
                     * @param parts
                     */
                    public void onMmsPartsRetrieved(final ArrayList parts) {
                        // The notification text and image are built on the executor rather than on
                        // the thread that delivers the callback.
                        ExecutorManager.mExecutor.execute(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Checks run in a fixed priority: text, audio, video, image,
                                    // contact. A message with both an image and text shows its
                                    // text; one matching none of them is notified with an empty
                                    // string.
                                    String notificationText = "";

                                    if (MmsViewProcessing.attachmentsContainsText(parts))
                                        notificationText = MmsViewProcessing.getTextAttachment(parts);
                                    else if (MmsViewProcessing.attachmentsContainsAudio(parts))
                                        notificationText = context.getString(R.string.murglar_sound);
                                    else if (MmsViewProcessing.attachmentsContainsVideo(parts))
                                        notificationText = context.getString(R.string.murglar_video);
                                    else if (MmsViewProcessing.attachmentsContainsImage(parts))
                                        notificationText = context.getString(R.string.murglar_image);
                                    else if (MmsViewProcessing.attachmentsContainsContact(parts))
                                        notificationText = context.getString(R.string.murglar_contact);

                                    // The picture comes from the image part's URI, so it is loaded
                                    // as well when the text is taken from a text part.
                                    NotificationManager.sInstance.sendMessageNotification(threadId, recipients, notificationText, SquareManager.sInstance.getFullImageFromUri(MmsViewProcessing.getImagePartUri(parts)));
                                } catch (IOException e) {
                                    // An IOException here is only logged, and no notification is
                                    // sent for that message.
                                    Mint.logException(e);
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                });
            }
        } catch (MmsException e) {
            // The exception is logged and then rethrown unchanged, so the caller still sees the
            // failure.
            Mint.logException(e);
            e.printStackTrace();
            throw e;
        }
    }
}
