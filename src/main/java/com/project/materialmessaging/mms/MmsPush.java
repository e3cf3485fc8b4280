package com.project.materialmessaging.mms;

import android.content.Context;

import com.google.common.io.Files;
import com.orm.SugarRecord;

import java.io.File;
import java.io.IOException;

/**
 * Entity residing in the service which will run the latest mms push notification it has
 */
public class MmsPush extends SugarRecord {
    /**
     * Absolute path of the cache file holding the raw push PDU. delete() removes this file along
     * with the record.
     */
    public String mPathToPush;
    public boolean mCurrentlyDownloading = false;

    public MmsPush() {
    }

    @Override
    public boolean delete() {
        boolean deleted = super.delete();
        new File(mPathToPush).delete();
        return deleted;
    }

    @Override
    public boolean equals(Object o) {
        // Two pushes are equal when they refer to the same stored file.
        return mPathToPush.equals(((MmsPush) o).mPathToPush);
    }

    public void init(Context context, byte[] pduBytes) throws IOException {
        File cacheDir = context.getCacheDir();
        // The file is named after the current time in milliseconds, made unique.
        File file = File.createTempFile(Long.toString(System.currentTimeMillis()), null, cacheDir);
        Files.write(pduBytes, file);
        this.mPathToPush = file.getAbsolutePath();
    }

    public void run(Context context) {
        // Marked busy before the channel is requested. Processing starts at attempt 0.
        mCurrentlyDownloading = true;
        MmsPushProcessor mmsPushProcessor = new MmsPushProcessor(context, this, 0);
        mmsPushProcessor.run();
    }
}
