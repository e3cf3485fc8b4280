/*
 * Starts the crop screen for a new conversation background. The prepared temporary image is the
 * source and the per-thread background file is the destination. The crop aspect is set to the
 * width and height of the window's decor view, so the result fits the screen shape. Passing the
 * fragment to start sends the crop result to that fragment rather than to the activity.
 */
package com.project.materialmessaging.fragments;

import android.net.Uri;

import com.soundcloud.android.crop.Crop;

import java.io.File;

class CropBackgroundRunnable
  implements Runnable
{
  final PrepareBackgroundRunnable backgroundTask;
  final File processing;
  final File conversationBackground;

  CropBackgroundRunnable(PrepareBackgroundRunnable backgroundTask, File processing, File conversationBackground)
  {
    this.backgroundTask = backgroundTask;
    this.processing = processing;
    this.conversationBackground = conversationBackground;
  }
  
  @Override
  public void run()
  {
    Crop.of(Uri.fromFile(processing), Uri.fromFile(conversationBackground)).withAspect(backgroundTask.fragment.mActivity.getWindow().getDecorView().getWidth(), backgroundTask.fragment.mActivity.getWindow().getDecorView().getHeight()).start(backgroundTask.fragment.mActivity, backgroundTask.fragment);
  }
}
