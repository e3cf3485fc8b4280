package com.project.materialmessaging.fragments;

import com.project.materialmessaging.utils.AnimationUtils;

class SkipStateChangesAnimationListener
  implements AnimationUtils.OnAnimationStartListener
{
  final ThreadFragment fragment;

  SkipStateChangesAnimationListener(ThreadFragment fragment)
  {
    this.fragment = fragment;
  }
  
  /**
   * Scroll-driven state requests are ignored while the animation runs.
   * AllowStateChangesAnimationListener clears this flag again.
   */
  @Override
  public void animationStart()
  {
    fragment.mHideHelperScrollListener.skipStateChangeRequests = true;
  }
}
