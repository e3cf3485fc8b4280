/*
 * Refreshes the overlays and the editor colors from the thread's stored contact color, but only
 * while the thread is valid and open; any exception is printed and does not leave run.
 */
package com.project.materialmessaging.fragments;

import com.project.materialmessaging.utils.Preferences;

class UpdateThreadColorsRunnable
  implements Runnable
{
  final ThreadFragment fragment;

  UpdateThreadColorsRunnable(ThreadFragment fragment)
  {
    this.fragment = fragment;
  }
  
  @Override
  public void run()
  {
    try
    {
      if ((fragment.isValidThread()) && (fragment.threadOpen()))
      {
        fragment.updateOverlays();
        fragment.setEditorColors(Preferences.sInstance.getContactColor(fragment.mThread.id, false));
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
}
