package com.project.materialmessaging.fragments;

import com.project.materialmessaging.utils.AnimationUtils;

class ThreadFragment$34
  implements AnimationUtils.OnAnimationStartListener
{
  final ThreadFragment fragment;

  ThreadFragment$34(ThreadFragment fragment)
  {
    this.fragment = fragment;
  }
  
  /**
   * Scroll-driven state requests are ignored while the animation runs. ThreadFragment$35 clears
   * this flag again.
   */
  @Override
  public void animationStart()
  {
    fragment.mHideHelperScrollListener.skipStateChangeRequests = true;
  }
}
