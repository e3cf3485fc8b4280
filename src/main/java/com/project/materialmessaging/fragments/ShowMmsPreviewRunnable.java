/*
 * Runnable wrapper that asks the fragment to show its MMS attachment preview, so the call can be
 * posted.
 */
package com.project.materialmessaging.fragments;

class ShowMmsPreviewRunnable
  implements Runnable
{
  final ThreadFragment fragment;

  ShowMmsPreviewRunnable(ThreadFragment fragment)
  {
    this.fragment = fragment;
  }
  
  @Override
  public void run()
  {
    fragment.showMmsPreview();
  }
}
