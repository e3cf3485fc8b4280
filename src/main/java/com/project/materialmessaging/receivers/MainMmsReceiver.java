/*
 * Handles inbound MMS push broadcasts on the MMS processing executor. It parses the raw PDU from
 * the "data" extra and acts only when that PDU is a notification indication, reading the content
 * location from it. If SprintUtils.useNewMms() is true, it asks the platform SmsManager to
 * download the message into a new cache file exposed through a content URI, and
 * MmsDownloadedReceiver is called back through a PendingIntent. Otherwise the raw PDU goes to
 * MmsPushService. Any exception is printed and reported to Mint under a generic message.
 */
package com.project.materialmessaging.receivers;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.project.materialmessaging.MmsPushService;
import com.project.materialmessaging.managers.ExecutorManager;
import com.project.materialmessaging.managers.SimManager;
import com.google.android.mms.pdu_alt.GenericPdu;
import com.google.android.mms.pdu_alt.NotificationInd;
import com.google.android.mms.pdu_alt.PduParser;
import com.project.materialmessaging.utils.SprintUtils;
import com.splunk.mint.Mint;

import java.io.File;
import java.util.Random;

//Receives inbound MMS notifications and starts the download of the message
public class MainMmsReceiver extends BroadcastReceiver {

    public void onReceive(final Context context, final Intent intent) {
        ExecutorManager.mMmsProcessingThread.execute(new Runnable() {
            public void run() {
                try {
                    byte[] rawPdu = intent.getByteArrayExtra("data");

                    GenericPdu pdu = new PduParser(rawPdu).parse();
                    // A null parse result is turned into an exception, so it follows the same
                    // catch-and-report path as a malformed PDU.
                    if (pdu == null) throw new NullPointerException();
                    if (pdu instanceof NotificationInd) {
                        NotificationInd messageInd = (NotificationInd) pdu;
                        // The content location bytes are decoded as UTF-8, and the resulting
                        // string is the location passed to the download request.
                        String contentLocation = new String(messageInd.getContentLocation(), "UTF-8");
                        Log.d(MainMmsReceiver.class.getSimpleName(), "Content Location: " + contentLocation);

                        if (SprintUtils.useNewMms()) {
                            // The random suffix makes it unlikely that two downloads in the cache
                            // directory share a file name.
                            String tempMessageName = "download." + String.valueOf(Math.abs(new Random().nextLong())) + ".dat";
                            File tempMessage = new File(context.getCacheDir(), tempMessageName);
                            // The file is created empty before the download starts. The content
                            // URI below refers to it by the same name under the TempFileProvider
                            // authority, so the two names must stay in step.
                            tempMessage.createNewFile();

                            Uri tempUri = new Uri.Builder()
                                    .authority("com.project.materialmessaging.utils.TempFileProvider")
                                    .path(tempMessageName)
                                    .scheme("content")
                                    .build();

                            startMmsDownload(context, tempMessage, contentLocation, tempUri, rawPdu);
                        } else {
                            MmsPushService.saveAndRun(context, rawPdu);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Mint.logException(new Exception("Exception decoding the pdu"));
                }
            }
        });
    }

    /**
     * Packs the temp file and the raw notification PDU into the broadcast that
     * MmsDownloadedReceiver reads. With these, it can parse the downloaded file or fall back to
     * MmsPushService with the same PDU. It then starts the platform download toward tempUri.
     */
    public static void startMmsDownload(Context context, File tempMessageFile, String contentLocation, Uri tempUri, byte[] rawPdu) {
        Intent intent = new Intent(MmsDownloadedReceiver.INTENT_FILTER);
        intent.putExtra(MmsDownloadedReceiver.DOWNLOAD_FILE, tempMessageFile);
        intent.putExtra(MmsDownloadedReceiver.RAW_PDU, rawPdu);

        // A fresh request code per call keeps pending intents apart. Intents that differ only in
        // extras count as equal, so with a fixed code FLAG_CANCEL_CURRENT would cancel the
        // callback of a download still in progress.
        int rand = new Random().nextInt();

        final PendingIntent pendingIntent = PendingIntent.getBroadcast(context, rand, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        SimManager.sInstance.getSmsManager().downloadMultimediaMessage(context, contentLocation, tempUri, null, pendingIntent);
    }
}
