/*
 * Base for MMS transactions: holds the context, the provider URI of the request, the transaction
 * settings and the SendReq being sent. execute runs the subclass's run synchronously on the
 * calling thread. sendPdu posts the encoded bytes to the MMSC URL through HttpUtilsHelper and
 * returns the raw response for the subclass to parse.
 */
package com.project.materialmessaging.mms;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;

import com.project.materialmessaging.MaterialMessagingApp;
import com.google.android.mms.MmsException;
import com.google.android.mms.pdu_alt.GenericPdu;
import com.google.android.mms.pdu_alt.SendReq;

/**
 * Class for sending MMS documents to carrier
 *
 */

public abstract class Transaction {
    protected Context mContext;
    protected Uri mSendRequestUri;
    public TransactionSettings mTransactionSettings;
    protected SendReq mPdu;

    public Transaction(Context context, Uri uri, GenericPdu pdu) {
        mContext = context;
        mSendRequestUri = uri;
        // The PDU is cast to SendReq, so the constructor throws for any other PDU type.
        mPdu = (SendReq) pdu;

        // Settings are read once here; a later change to the app's settings does not affect this
        // transaction.
        mTransactionSettings = MaterialMessagingApp.getTransactionSettings();
    }

    @Override
    public boolean equals(Object o) {
        // Equality depends only on the request URI, so two transactions for the same stored
        // message are equal.
        Transaction t = (Transaction) o;

        return mSendRequestUri.equals((t.mSendRequestUri));
    }

    /**
     * No thread is started here; callers needing background work must call execute off the main
     * thread.
     */
    public void execute() {
        run();
    }

    public abstract void run();

    protected byte[] sendPdu(byte[] pdu) throws MmsException, IOException {
        return sendPdu(pdu, mTransactionSettings.getMmscUrl());
    }

    protected byte[] sendPdu(byte[] pdu, String mmscUrl) throws MmsException, IOException {
        // A null PDU, for example from a failed compose, is rejected before any connection is
        // made.
        if (pdu == null) {
            throw new MmsException();
        }

        HttpUtilsHelper utilsHelper = new HttpUtilsHelper(mmscUrl, mTransactionSettings);

        byte[] response = utilsHelper.send(pdu);

        return response;
    }
}
