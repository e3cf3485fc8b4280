/*
 * When the hide animation of the group contacts panel ends, removes the panel from layout with
 * GONE and invalidates the options menu so the activity rebuilds it for the new state.
 */
package com.project.materialmessaging.fragments;

import android.view.View;

import com.project.materialmessaging.utils.AnimationUtils;

class HideGroupContactsAnimationListener
  implements AnimationUtils.OnAnimationCompleteListener
{
  final ThreadFragment fragment;

  HideGroupContactsAnimationListener(ThreadFragment fragment)
  {
    this.fragment = fragment;
  }
  
  @Override
  public void animationComplete()
  {
    fragment.mGroupContactsContainer.setVisibility(View.GONE);
    fragment.mActivity.invalidateOptionsMenu();
  }
}
