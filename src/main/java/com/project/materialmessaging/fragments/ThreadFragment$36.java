package com.project.materialmessaging.fragments;

class ThreadFragment$36
  implements Runnable
{
  final ThreadFragment fragment;

  ThreadFragment$36(ThreadFragment fragment)
  {
    this.fragment = fragment;
  }
  
  /**
   * Wraps showMmsPreview so it can be posted as a Runnable.
   */
  @Override
  public void run()
  {
    fragment.showMmsPreview();
  }
}
