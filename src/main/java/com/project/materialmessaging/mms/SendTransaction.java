/*
 * Sends one outgoing MMS request and records the result in the provider and the UI. run stamps the
 * date and sender, composes the PDU, posts it through Transaction.sendPdu and parses the carrier's
 * reply. On success the message moves to Sent, the thread's failed flag is cleared and the box is
 * set to sent; any exception instead sets the failed flag and the failed box and raises a failure
 * notification. Both outcome paths refresh the widget, post a NotifyConversationUpdated event and,
 * one second later on the main thread, drop and reload the cached thread history.
 */
package com.project.materialmessaging.mms;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Telephony;
import android.util.Log;

import com.project.materialmessaging.MaterialMessagingApp;
import com.project.materialmessaging.MmsWidgetProvider;
import com.project.materialmessaging.R;
import com.project.materialmessaging.caches.ThreadCache;
import com.project.materialmessaging.classes.LocalNotification;
import com.project.materialmessaging.fragments.classes.NotifyConversationUpdated;
import com.project.materialmessaging.managers.NotificationManager;
import com.google.android.mms.pdu_alt.EncodedStringValue;
import com.google.android.mms.pdu_alt.GenericPdu;
import com.google.android.mms.MmsException;
import com.google.android.mms.pdu_alt.PduComposer;
import com.google.android.mms.pdu_alt.PduHeaders;
import com.google.android.mms.pdu_alt.PduParser;
import com.google.android.mms.pdu_alt.PduPersister;
import com.google.android.mms.pdu_alt.SendConf;
import com.google.android.mms.util_alt.SqliteWrapper;
import com.project.materialmessaging.utils.Preferences;

import de.greenrobot.event.EventBus;

import java.net.SocketTimeoutException;

/**
 * This class represents the transaction of sending a MMS to the carrier through the available
 * network.
 */

public class SendTransaction extends Transaction {
    /**
     * Thread whose failed flag, notifications and cache entry are updated after the send.
     */
    int mThreadId;
    /**
     * Bound to the main looper, so the delayed cache refresh runs on the main thread whichever
     * thread calls run.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    public SendTransaction(Context context, Uri uri, GenericPdu genericPdu, int threadId) {
        super(context, uri, genericPdu);

        mThreadId = threadId;
    }

    /**
     * Writes only the MESSAGE_BOX column of the request row, then schedules the same delayed cache
     * reload that the success path uses.
     */
    private void setMessageBoxFailed() {
        Log.d(SendTransaction.class.getSimpleName(), "setMessageBoxFailed");
        ContentValues values = new ContentValues(1);
        values.put(Telephony.Mms.MESSAGE_BOX,
                Telephony.Mms.MESSAGE_BOX_FAILED);

        SqliteWrapper.update(mContext, mContext.getContentResolver(),
                mSendRequestUri, values, null, null);

        MmsWidgetProvider.notifyDatasetChanged(mContext);

        // Refresh the cached thread after the update
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ThreadCache.sInstance.cleanCache(mThreadId);
                ThreadCache.sInstance.getThreadHistory(mContext, mThreadId);
            }
        }, 1000);
    }

    /**
     * Mirror of setMessageBoxFailed with the sent box; the row is addressed by mSendRequestUri.
     */
    private void setMessageBoxSent() {
        Log.d(SendTransaction.class.getSimpleName(), "setMessageBoxSent");
        ContentValues values = new ContentValues(1);
        values.put(Telephony.Mms.MESSAGE_BOX,
                Telephony.Mms.MESSAGE_BOX_SENT);

        SqliteWrapper.update(mContext, mContext.getContentResolver(),
                mSendRequestUri, values, null, null);

        MmsWidgetProvider.notifyDatasetChanged(mContext);

        // Refresh the cached thread after the update
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ThreadCache.sInstance.cleanCache(mThreadId);
                ThreadCache.sInstance.getThreadHistory(mContext, mThreadId);
            }
        }, 1000);
    }

    /**
     * Two send transactions are equal when they target the same request URI; an argument of
     * another type makes the cast throw.
     */
    @Override
    public boolean equals(Object o) {
        SendTransaction e = (SendTransaction) o;

        return mSendRequestUri.equals((e.mSendRequestUri));
    }

    @Override
    public void run() {
        try {
            // The PDU date is in whole seconds: 12,345 ms becomes 12, because the division drops
            // the fraction.
            mPdu.setDate(System.currentTimeMillis() / 1000L);

            String selNumber = MaterialMessagingApp.getTelephoneNumber();
            // The sender is the device's own number as reported by the app.
            mPdu.setFrom(new EncodedStringValue(selNumber));

            // If composing yields null, sendPdu throws MmsException and the failure path runs.
            byte[] messageByte = new PduComposer(mContext, mPdu).make();

            // The carrier's SendConf must report RESPONSE_STATUS_OK; anything else marks the send
            // as failed, as an exception does.
            GenericPdu sendConf = new PduParser(sendPdu(messageByte)).parse();
            // A null or unparsable reply fails the instanceof test, so it is handled like an error
            // status.
            if (!(sendConf instanceof SendConf) || ((SendConf) sendConf).getResponseStatus() != PduHeaders.RESPONSE_STATUS_OK)
                throw new MmsException("MMS sent, error response");

            // The message is moved to Sent only after the carrier accepted it. Any exception leaves
            // it in place and takes the failure path.
            PduPersister.getPduPersister(mContext).move(mSendRequestUri, Telephony.Mms.Sent.CONTENT_URI);

            // Cleared before the box update so that listeners reacting to the update do not see a
            // stale failed flag.
            Preferences.sInstance.setHasFailedMessages(mThreadId, false);

            setMessageBoxSent();

            NotificationManager.sInstance.clearFailedNotification(mThreadId);
            EventBus.getDefault().post(new NotifyConversationUpdated());

            EventBus.getDefault().post(new LocalNotification(mContext.getString(R.string.message_sent)));
        } catch (Exception e) {
            e.printStackTrace();

            // A socket timeout adds a no-network message; the failure handling below runs for
            // every exception.
            if (e instanceof SocketTimeoutException) {
                EventBus.getDefault().post(new LocalNotification(mContext.getString(R.string.no_network_available)));
            }

            // Order on failure: flag the thread, tell the conversation view, mark the row failed,
            // then raise the failed-message notification.
            Preferences.sInstance.setHasFailedMessages(mThreadId, true);
            EventBus.getDefault().post(new NotifyConversationUpdated());

            setMessageBoxFailed();

            NotificationManager.sInstance.notifyThreadHasFailedMessages(mThreadId);
        }
    }
}
