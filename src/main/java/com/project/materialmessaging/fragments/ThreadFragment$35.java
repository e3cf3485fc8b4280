package com.project.materialmessaging.fragments;

import com.project.materialmessaging.utils.AnimationUtils;

class ThreadFragment$35
  implements AnimationUtils.OnAnimationCompleteListener
{
  final ThreadFragment fragment;

  ThreadFragment$35(ThreadFragment fragment)
  {
    this.fragment = fragment;
  }
  
  /**
   * Re-enables scroll-driven state changes when the animation ends. This pairs with
   * ThreadFragment$34, which sets the flag.
   */
  @Override
  public void animationComplete()
  {
    fragment.mHideHelperScrollListener.skipStateChangeRequests = false;
  }
}
