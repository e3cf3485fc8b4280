/*
 * Sends the two MMS reply PDUs and obtains the network an MMS transaction runs on. Each send
 * method builds a PDU from the received message's transaction ID, encodes it with PduComposer and
 * posts it through HttpUtilsHelper to an MMSC URL; failures are only logged. requestMmsChannel
 * either calls the stored callback at once with nulls, when sprintMmsOverWifi() holds, or asks
 * ConnectivityManager for a cellular network with internet capability and passes that network to
 * the callback when it becomes available. The guard field is shared between requestMmsChannel and
 * the network callback it registers.
 */
package com.project.materialmessaging.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.util.Log;

import com.project.materialmessaging.MaterialMessagingApp;
import com.project.materialmessaging.managers.ConfigValuesManager;
import com.project.materialmessaging.mms.HttpUtilsHelper;
import com.project.materialmessaging.mms.MmsPushProcessor;
import com.project.materialmessaging.mms.TransactionSettings;
import com.google.android.mms.pdu_alt.AcknowledgeInd;
import com.google.android.mms.pdu_alt.EncodedStringValue;
import com.google.android.mms.pdu_alt.NotificationInd;
import com.google.android.mms.pdu_alt.NotifyRespInd;
import com.google.android.mms.pdu_alt.PduComposer;
import com.google.android.mms.pdu_alt.PduHeaders;
import com.google.android.mms.pdu_alt.RetrieveConf;

public class MmsChannelHelper {
    /**
     * Told when the MMS network is ready. Both arguments are null when no network request was made.
     */
    public interface MmsChannelHelperCallback {
        void onProceedWithMmsTransaction(Network network, ConnectivityManager.NetworkCallback networkCallback);
    }

    /**
     * Set once in the constructor and called by requestMmsChannel on both of its paths.
     */
    MmsChannelHelperCallback mmsChannelHelperCallback;

    public MmsChannelHelper(MmsChannelHelperCallback mmsChannelHelperCallback) {
        this.mmsChannelHelperCallback = mmsChannelHelperCallback;
    }

    /**
     * Acknowledges a retrieved message by reusing its transaction ID, so the MMSC can match this
     * acknowledgement to the RetrieveConf. The From header is the device's own number, and the PDU
     * goes to the MMSC URL taken from transactionSettings.
     */
    public void sendAcknowledgeInd(Context context, RetrieveConf retrieveConf, TransactionSettings transactionSettings) {
        try {
            byte[] transactionId = retrieveConf.getTransactionId();
            AcknowledgeInd acknowledgeInd = new AcknowledgeInd(
                    PduHeaders.CURRENT_MMS_VERSION,
                    transactionId);
            String telephoneNumber = MaterialMessagingApp.getTelephoneNumber();
            acknowledgeInd.setFrom(new EncodedStringValue(telephoneNumber));
            HttpUtilsHelper httpUtilsHelper = new HttpUtilsHelper(transactionSettings.getMmscUrl(), transactionSettings);
            httpUtilsHelper.send(new PduComposer(context, acknowledgeInd).make());
            Log.d(MmsPushProcessor.class.getSimpleName(), "sendAcknowledgeInd success");
        } catch (Throwable t) {
            Log.d(MmsPushProcessor.class.getSimpleName(), "sendAcknowledgeInd failed");
        }
    }

    /**
     * Reports a status for a notification, echoing its transaction ID. The URL is the MMSC from
     * transactionSettings unless carrier config enables enabledNotifyWapMMSC, in which case the
     * mmscUrl argument is used; transactionSettings is passed to HttpUtilsHelper either way.
     */
    public void sendNotifyRespInd(Context context, NotificationInd notificationInd, int status, TransactionSettings transactionSettings, final String mmscUrl) {
        String thisMmscUrl = transactionSettings.getMmscUrl();
        if (ConfigValuesManager.sInstance.getCarrierConfigValues().getBoolean("enabledNotifyWapMMSC")) {
            thisMmscUrl = mmscUrl;
        }
        try {
            final NotifyRespInd notifyResp = new NotifyRespInd(
                    PduHeaders.CURRENT_MMS_VERSION,
                    notificationInd.getTransactionId(),
                    status);

            final HttpUtilsHelper httpUtilsHelper = new HttpUtilsHelper(thisMmscUrl, transactionSettings);
            httpUtilsHelper.send(new PduComposer(context, notifyResp).make());
            Log.d(MmsPushProcessor.class.getSimpleName(), "sendNotifyRespInd success");
        } catch (Throwable t) {
            Log.d(MmsPushProcessor.class.getSimpleName(), "sendNotifyRespInd failed");
        }
    }

    EnsureSingleExecution mEnsureSingleExecution = new EnsureSingleExecution();

    public void requestMmsChannel() {
        // When this is true, the callback runs immediately on the calling thread and no network
        // request is registered.
        if (SprintUtils.sprintMmsOverWifi()) {
            mmsChannelHelperCallback.onProceedWithMmsTransaction(null, null);
        } else {
            NetworkRequest.Builder builder = new NetworkRequest.Builder();
            builder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            builder.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
            // Reset before requestNetwork is called, so any onAvailable of this new request checks
            // lock() against a cleared guard.
            mEnsureSingleExecution.unlock();
            MaterialMessagingApp.getConnectivityManager().requestNetwork(builder.build(), new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    if (mEnsureSingleExecution.lock()) return; // already done
                    Log.d(MmsPushProcessor.class.getSimpleName(), "Desired network available");
                    // Passing this hands the receiver the exact NetworkCallback that was
                    // registered with requestNetwork.
                    mmsChannelHelperCallback.onProceedWithMmsTransaction(network, this);
                }
            });
        }
    }
}
