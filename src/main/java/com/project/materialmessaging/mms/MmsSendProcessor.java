/*
 * Sends a stored outgoing MMS. The constructor loads the message PDU from its URI through
 * PduPersister and wraps it in a SendTransaction; run asks MmsChannelHelper for an MMS network,
 * and the helper's callback queues the send on the shared MMS executor, bound to that network and
 * holding the wake lock until SendTransaction.execute returns.
 */
package com.project.materialmessaging.mms;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.Uri;
import android.util.Log;

import com.project.materialmessaging.MaterialMessagingApp;
import com.project.materialmessaging.managers.ExecutorManager;
import com.google.android.mms.MmsException;
import com.google.android.mms.pdu_alt.PduPersister;
import com.project.materialmessaging.utils.MmsChannelHelper;

/**
 * Class takes a mms uri and sends it
 */
public class MmsSendProcessor implements MmsChannelHelper.MmsChannelHelperCallback {

    SendTransaction mSendTransaction;
    private PduPersister mPduPersister;
    private MmsChannelHelper mMmsChannelHelper = new MmsChannelHelper(this);
    private Uri mMmsUri;

    /**
     * load runs here, so a message that cannot be loaded fails with MmsException at construction,
     * before any network is requested.
     */
    public MmsSendProcessor(Context context, Uri mmsUri, int threadId) throws MmsException {
        mPduPersister = PduPersister.getPduPersister(context);
        mMmsUri = mmsUri;
        mSendTransaction = new SendTransaction(context, mMmsUri, mPduPersister.load(mMmsUri), threadId);
    }

    final void setProcessDefaultNetwork(final Network network) {
        if (network != null) {
            ConnectivityManager.setProcessDefaultNetwork(network);
        }

    }

    final void unregisterNetworkCallback(final ConnectivityManager.NetworkCallback networkCallback) {
        if (networkCallback != null) {
            MaterialMessagingApp.getConnectivityManager().unregisterNetworkCallback(networkCallback);
        }

    }

    @Override
    public void onProceedWithMmsTransaction(final Network network, final ConnectivityManager.NetworkCallback networkCallback) {
        //Send MMS Transaction
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    //Keep available until we are done with the mms transaction
                    MaterialMessagingApp.getWakeLock();

                    setProcessDefaultNetwork(network);

                    Log.d(MmsSendProcessor.class.getSimpleName(), "Sending MMS");

                    // With no catch block, an exception from execute still releases the lock,
                    // network binding and callback in finally and then leaves the runnable; this
                    // path has no retry.
                    mSendTransaction.execute();

                } finally {
                    MaterialMessagingApp.releaseWakeLock();

                    //Ensure we don't have an available a default network connection
                    ConnectivityManager.setProcessDefaultNetwork(null);

                    unregisterNetworkCallback(networkCallback);
                }


            }
        };

        ExecutorManager.mMmsProcessingThread.execute(runnable);
    }

    /**
     * Only requests the channel; sending starts later in onProceedWithMmsTransaction.
     */
    public void run() {
        mMmsChannelHelper.requestMmsChannel();
    }
}
