/*
 * Turns an image the user picked into a conversation background. It copies the picked content into
 * a temporary file, then rewrites that file as a JPEG with its orientation corrected. If the
 * thread is still on screen, it posts CropBackgroundRunnable to the fragment's handler to crop the
 * image into the per-thread background file. A progress indicator is shown during the work and is
 * hidden on success and on failure; on failure a scaling error notice is also posted.
 */
package com.project.materialmessaging.fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.common.io.ByteStreams;
import com.google.common.io.Closer;
import com.project.materialmessaging.R;
import com.project.materialmessaging.classes.LocalNotification;
import com.project.materialmessaging.utils.ResourceUtils;
import com.project.materialmessaging.utils.ViewUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import de.greenrobot.event.EventBus;

class PrepareBackgroundRunnable
  implements Runnable
{
  final ThreadFragment fragment;
  /**
   * Result intent from the picker; its data URI is the image to read.
   */
  final Intent resultData;

  PrepareBackgroundRunnable(ThreadFragment fragment, Intent resultData)
  {
    this.fragment = fragment;
    this.resultData = resultData;
  }
  
  @Override
  public void run()
  {
    Closer closer = Closer.create();
    try
    {
      fragment.mActivity.showProgress();
      // Temporary working copy, later handed to the crop step as its source.
      File processing = File.createTempFile("background_processing", null);
      // The destination name includes the thread id, so each thread has its own background file.
      File conversationBackground = new File(fragment.mActivity.getFilesDir(), "backround" + String.valueOf(fragment.mThread.id));
      ByteStreams.copy(closer.register(fragment.mActivity.getContentResolver().openInputStream(resultData.getData())), closer.register(new FileOutputStream(processing)));
      // Closing here flushes the copy before the same file is decoded below.
      closer.close();
      // Rewrite the copied image with its orientation corrected
      byte[] bytes = ViewUtils.bitmapToBytes(ResourceUtils.rotateImageIfRequired(BitmapFactory.decodeStream(closer.register(new FileInputStream(processing))), processing.getAbsolutePath()), Bitmap.CompressFormat.JPEG);
      // Overwrites the temporary file with the re-encoded, correctly oriented bytes.
      ByteStreams.copy(closer.register(new ByteArrayInputStream(bytes)), closer.register(new FileOutputStream(processing)));
      closer.close();
      fragment.mActivity.hideProgress();
      // If the user has left the thread, the work stops here and no crop is started.
      if (fragment.mActivity.isThreadShowing()) {
        fragment.mHandler.post(new CropBackgroundRunnable(this, processing, conversationBackground));
      }
    }
    catch (Throwable e)
    {
      e.printStackTrace();
      fragment.mActivity.hideProgress();
      EventBus.getDefault().post(new LocalNotification(fragment.mActivity.getString(R.string.error_attempting_to_scale_image)));
    }
    finally
    {
      try
      {
        // Closes any streams still registered when an earlier step failed part way.
        closer.close();
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
  }
}
