/*
 * Runnable wrapper that reloads the fragment's message adapter, so the reload can be posted or
 * scheduled.
 */
package com.project.materialmessaging.fragments;

class ReloadMessagesRunnable
  implements Runnable
{
  final ThreadFragment fragment;

  ReloadMessagesRunnable(ThreadFragment fragment)
  {
    this.fragment = fragment;
  }
  
  @Override
  public void run()
  {
    fragment.reloadAdapter();
  }
}
