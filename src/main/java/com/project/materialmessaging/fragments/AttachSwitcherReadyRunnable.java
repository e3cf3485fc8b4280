/*
 * Switches the attach button switcher back to its ready-to-attach child, doing nothing once the
 * switcher field has been reset to null.
 */
package com.project.materialmessaging.fragments;

class AttachSwitcherReadyRunnable
  implements Runnable
{
  final ThreadFragment fragment;

  AttachSwitcherReadyRunnable(ThreadFragment fragment)
  {
    this.fragment = fragment;
  }
  
  @Override
  public void run()
  {
    if (fragment.mAttachSwitcher != null) {
      fragment.mAttachSwitcher.setDisplayedChild(ThreadFragment.READY_TO_ATTACH);
    }
  }
}
