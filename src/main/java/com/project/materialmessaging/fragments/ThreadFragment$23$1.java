package com.project.materialmessaging.fragments;

import android.net.Uri;

import com.soundcloud.android.crop.Crop;

import java.io.File;

class ThreadFragment$23$1
  implements Runnable
{
  final ThreadFragment$23 backgroundTask;
  final File processing;
  final File conversationBackground;

  ThreadFragment$23$1(ThreadFragment$23 backgroundTask, File processing, File conversationBackground)
  {
    this.backgroundTask = backgroundTask;
    this.processing = processing;
    this.conversationBackground = conversationBackground;
  }
  
  @Override
  public void run()
  {
    // Crops the processed copy into the per-thread background file. The aspect matches the
    // window's decor view so the result fits the screen, and the result goes back to the fragment.
    Crop.of(Uri.fromFile(processing), Uri.fromFile(conversationBackground)).withAspect(backgroundTask.fragment.mActivity.getWindow().getDecorView().getWidth(), backgroundTask.fragment.mActivity.getWindow().getDecorView().getHeight()).start(backgroundTask.fragment.mActivity, backgroundTask.fragment);
  }
}
