/*
 * Completes a platform MMS download started with a PendingIntent carrying DOWNLOAD_FILE and
 * RAW_PDU. On the shared executor, it reads the downloaded file, parses it and passes a
 * RetrieveConf to PartsProcessor. On a non-OK result code, a length mismatch, any other PDU type
 * or any exception, it logs to Mint. It then hands the original notification PDU to MmsPushService
 * as a fallback. The temp file is deleted in the finally block whatever the outcome.
 */
package com.project.materialmessaging.receivers;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.common.io.ByteStreams;
import com.project.materialmessaging.MmsPushService;
import com.project.materialmessaging.managers.ExecutorManager;
import com.google.android.mms.MmsException;
import com.project.materialmessaging.mms.PartsProcessor;
import com.google.android.mms.pdu_alt.GenericPdu;
import com.google.android.mms.pdu_alt.PduParser;
import com.google.android.mms.pdu_alt.RetrieveConf;
import com.splunk.mint.Mint;

import java.io.File;
import java.io.FileInputStream;
import java.io.InvalidObjectException;

public class MmsDownloadedReceiver extends BroadcastReceiver {
    public static final String INTENT_FILTER = "com.project.materialmessaging.MMS_DOWNLOADED_RECEIVER";
    public static final String DOWNLOAD_FILE = "DOWNLOAD_FILE";
    public static final String RAW_PDU = "RAW_PDU";

    @Override
    @SuppressWarnings("ResultOfMethodCallIgnored")
    public void onReceive(final Context context, final Intent intent) {
        ExecutorManager.mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Both extras are read outside the try so that the fallback in the catch and the
                // delete in finally can use them.
                File downloadedFile = (File) intent.getSerializableExtra(DOWNLOAD_FILE);
                byte[] rawPdu = intent.getByteArrayExtra(RAW_PDU);
                try {
                    if (getResultCode() == Activity.RESULT_OK) {
                        int fileSize = (int) downloadedFile.length();
                        FileInputStream downloadedStream = new FileInputStream(downloadedFile);
                        byte[] downloadedMessage;
                        try {
                            downloadedMessage = ByteStreams.toByteArray(downloadedStream);
                        } finally {
                            downloadedStream.close();
                        }
                        // The byte count read must equal the file length taken just before
                        // reading; any mismatch is treated as a failed download.
                        if (downloadedMessage.length != fileSize) throw new InvalidObjectException("MMS received, empty response");

                        GenericPdu pdu = new PduParser(downloadedMessage).parse();
                        // The instanceof check also rejects a null parse result, so an unparseable
                        // body falls through to the fallback.
                        if (!(pdu instanceof RetrieveConf)) throw new InvalidObjectException("MMS received, invalid response");

                        PartsProcessor.processRegularPduAttachments(context, (RetrieveConf) pdu);
                    } else {
                        throw new MmsException("Error code thrown from SDK Mms service");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Mint.logException(e);

                    // Falls back to the push-service path with the raw notification PDU saved when
                    // the download was started.
                    MmsPushService.saveAndRun(context, rawPdu);
                } finally {
                    downloadedFile.delete();
                }
            }
        });
    }
}
