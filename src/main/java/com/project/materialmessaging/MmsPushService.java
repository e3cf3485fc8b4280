/*
 * Service that keeps a static list of pending MMS push records and runs their downloads.
 * saveAndRun persists a new record built from a PDU and starts the service. Each start merges
 * every stored record into the list on the executor and runs those not already downloading.
 * mmsDownloadComplete deletes a finished record and drops it from the list.
 */
package com.project.materialmessaging;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.project.materialmessaging.managers.ExecutorManager;
import com.project.materialmessaging.mms.MmsPush;
import com.splunk.mint.Mint;

import java.util.concurrent.CopyOnWriteArrayList;

public class MmsPushService extends Service {

    static CopyOnWriteArrayList<MmsPush> mPushes = new CopyOnWriteArrayList<MmsPush>();

    private void loadMmsPushes() {
        ExecutorManager.mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Holding the lock keeps mmsDownloadComplete from removing entries while the list
                // is merged and walked.
                synchronized (mPushes) {
                    // addAllAbsent skips records equal to one already listed, so repeated starts
                    // do not add duplicates of entries still in the list.
                    mPushes.addAllAbsent(MmsPush.listAll(MmsPush.class));
                    for (MmsPush push : mPushes) {
                        if (!push.mCurrentlyDownloading) {
                            push.run(MmsPushService.this);
                        }
                    }
                }

            }
        });
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public static void mmsDownloadComplete(MmsPush push) {
        push.delete();
        synchronized (mPushes) {
            mPushes.remove(push);
        }
    }

    public static void saveAndRun(Context context, byte[] pdu) {
        try {
            MmsPush mmsPush = new MmsPush();
            mmsPush.init(context, pdu);
            mmsPush.save();
            MmsPushService.start(context);
        } catch (Exception e) {
            e.printStackTrace();
            Mint.logException(e);
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        loadMmsPushes();
        // START_STICKY asks the system to restart the service after it is killed, which reloads
        // the pending pushes.
        return START_STICKY;
    }
    public static void start(Context context) {
        context.startService(new Intent(context, MmsPushService.class));
    }
}
