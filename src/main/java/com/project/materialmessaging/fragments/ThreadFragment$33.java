package com.project.materialmessaging.fragments;

class ThreadFragment$33
  implements Runnable
{
  final ThreadFragment fragment;

  ThreadFragment$33(ThreadFragment fragment)
  {
    this.fragment = fragment;
  }
  
  /**
   * Wraps reloadAdapter so it can be posted as a Runnable.
   */
  @Override
  public void run()
  {
    fragment.reloadAdapter();
  }
}
