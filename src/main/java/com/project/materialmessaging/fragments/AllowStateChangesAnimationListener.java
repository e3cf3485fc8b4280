package com.project.materialmessaging.fragments;

import com.project.materialmessaging.utils.AnimationUtils;

class AllowStateChangesAnimationListener
  implements AnimationUtils.OnAnimationCompleteListener
{
  final ThreadFragment fragment;

  AllowStateChangesAnimationListener(ThreadFragment fragment)
  {
    this.fragment = fragment;
  }
  
  /**
   * Re-enables scroll-driven state changes when the animation ends. This pairs with
   * SkipStateChangesAnimationListener, which sets the flag.
   */
  @Override
  public void animationComplete()
  {
    fragment.mHideHelperScrollListener.skipStateChangeRequests = false;
  }
}
