/*
 * Downloads an incoming MMS described by a stored push notification. run asks MmsChannelHelper for
 * an MMS network; when the helper calls back onProceedWithMmsTransaction, the work moves to the
 * shared MMS executor, which parses the saved NotificationInd, reports a deferred status, fetches
 * the message from its content location, reports it retrieved, acknowledges it and saves its
 * parts. On any exception the whole sequence starts over with a new channel request, counted in
 * mExecutionAttempt, until the give-up limit; success and abandonment both end in
 * MmsPushService.mmsDownloadComplete.
 */
package com.project.materialmessaging.mms;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.google.common.io.Files;
import com.project.materialmessaging.MaterialMessagingApp;
import com.project.materialmessaging.MmsPushService;
import com.project.materialmessaging.classes.FailedTempMmsDownloadException;
import com.project.materialmessaging.managers.ExecutorManager;
import com.google.android.mms.pdu_alt.NotificationInd;
import com.google.android.mms.pdu_alt.PduHeaders;
import com.google.android.mms.pdu_alt.PduParser;
import com.google.android.mms.pdu_alt.RetrieveConf;
import com.project.materialmessaging.utils.MmsChannelHelper;
import com.splunk.mint.Mint;

import java.io.File;

/**
 * Process mms transport task
 */
public class MmsPushProcessor implements MmsChannelHelper.MmsChannelHelperCallback {

    private static Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Incremented by runAgain and compared against 10 in the catch block to decide between
     * retrying and giving up.
     */
    int mExecutionAttempt = 0;
    /**
     * Built with this processor as its callback, so the channel requested in run leads back into
     * onProceedWithMmsTransaction.
     */
    MmsChannelHelper mMmsChannelHelper;
    MmsPush mMmsPush;
    Context mContext;

    //TODO: add the ability to cancel this

    public MmsPushProcessor(Context context, MmsPush mmsPush, int executionAttempt) {
        mContext = context;
        mExecutionAttempt = executionAttempt;
        mMmsPush = mmsPush;
        mMmsChannelHelper = new MmsChannelHelper(this);

    }

    /**
     * Reuses this processor and its MmsPush, so the retry reparses the same stored file over a
     * freshly requested channel.
     */
    final void runAgain() {
        mExecutionAttempt++;
        run();
    }

    /**
     * Binds this process's sockets to the MMS network so the HTTP calls go over it; a null network
     * leaves the current default as it is.
     */
    final void setProcessDefaultNetwork(final Network network) {
        if (network != null) {
            ConnectivityManager.setProcessDefaultNetwork(network);
        }
    }

    /**
     * A null callback is skipped, so only a registered request is released.
     */
    final void unregisterNetworkCallback(final ConnectivityManager.NetworkCallback networkCallback) {
        if (networkCallback != null) {
            MaterialMessagingApp.getConnectivityManager().unregisterNetworkCallback(networkCallback);
        }
    }

    @Override
    public void onProceedWithMmsTransaction(final Network network, final ConnectivityManager.NetworkCallback networkCallback) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    //Keep available until we are done with the mms transaction
                    MaterialMessagingApp.getWakeLock();

                    setProcessDefaultNetwork(network);

                    //mms Transaction Settings
                    TransactionSettings transactionSettings =
                            MaterialMessagingApp.getTransactionSettings();

                    //Parse the stored Mms Push Notification
                    PduParser pduParser = new PduParser(Files.toByteArray(new File(mMmsPush.mPathToPush)));
                    // Any PDU that is not a NotificationInd fails at the cast, and a null parse
                    // result fails at getContentLocation; both reach the catch block and count as
                    // a failed attempt.
                    NotificationInd generatedPdu = (NotificationInd) pduParser.parse();

                    //Response Download Location
                    String contentLocation =
                            new String(generatedPdu.getContentLocation(), "UTF-8");

                    Log.d(MmsPushProcessor.class.getSimpleName(), "Content Location: " + contentLocation);

                    //Send deferred status
                    mMmsChannelHelper.sendNotifyRespInd(mContext, generatedPdu, PduHeaders.STATUS_DEFERRED,
                            transactionSettings, contentLocation);

                    //Log Proxy Details
                    Log.d(MmsPushProcessor.class.getSimpleName(), "IS SET: " + transactionSettings.isProxySet()
                            + ", HOST: " + transactionSettings.getProxyAddress() +
                            ", PORT: " + transactionSettings.getProxyPort());

                    HttpUtilsHelper httpUtilsHelper =
                            new HttpUtilsHelper(contentLocation, transactionSettings);

                    // Goes through HttpUtilsLegacy, so this single call may already make up to
                    // three HTTP attempts before an exception reaches the catch below.
                    byte[] retrieveIndData = httpUtilsHelper.get();

                    // A null parse is turned into an exception so it takes the same retry path as
                    // a network error; a PDU of another type fails at the cast instead.
                    RetrieveConf retrieveConf = (RetrieveConf) (new PduParser(retrieveIndData)).parse();

                    if (retrieveConf == null) {
                        throw new FailedTempMmsDownloadException("Failed temp mms download");
                    }

                    //Downloaded and Parsed!
                    Log.d(MmsPushProcessor.class.getSimpleName(), "PDU Downloaded");

                    //Send Downloaded (retrieved) Status Ind
                    mMmsChannelHelper.sendNotifyRespInd(mContext, generatedPdu, PduHeaders.STATUS_RETRIEVED,
                            transactionSettings, contentLocation);

                    //Acknowledge the push transaction
                    mMmsChannelHelper.sendAcknowledgeInd(mContext, retrieveConf, transactionSettings);

                    //Finally Save retrieveConf PDUs
                    PartsProcessor.processRegularPduAttachments(mContext, retrieveConf);

                    //release to cleanup
                    MmsPushService.mmsDownloadComplete(mMmsPush);

                    //Retry up to 10 times, then give up on this push
                } catch (Exception e) {
                    //Could be an IllegalArgument or an IO Exception
                    e.printStackTrace();
                    Mint.logException(e);

                    // The constructor got 0 from MmsPush.run, so failures on attempts 0 through 9
                    // rerun and a failure on attempt 10 gives up, eleven runs in all.
                    if (mExecutionAttempt >= 10) {
                        Mint.logException(new Exception("Abandoning Mms, failed 10x"));
                        //release instead
                        MmsPushService.mmsDownloadComplete(mMmsPush);
                    } else {
                        // Called before the finally block, so the new channel request is made
                        // while this attempt's network callback is still registered and before the
                        // 2.5-second pause.
                        runAgain();
                    }
                } finally {
                    // Runs after success, give-up and retry alike, so the wake lock, network
                    // binding and callback are released once per attempt.
                    MaterialMessagingApp.releaseWakeLock();

                    //Ensure we don't have an available a default network connection
                    ConnectivityManager.setProcessDefaultNetwork(null);

                    unregisterNetworkCallback(networkCallback);

                    //Pause another 2.5 seconds between transport tasks
                    SystemClock.sleep(2500);
                }
            }
        };

        // The download leaves the callback thread here; the sleep in finally holds the executor
        // thread for 2.5 seconds before it takes its next task.
        ExecutorManager.mMmsProcessingThread.execute(runnable);
    }

    /**
     * Only requests the channel; all download work starts later in onProceedWithMmsTransaction.
     */
    public void run() {
        mMmsChannelHelper.requestMmsChannel();
    }
}
