package com.project.materialmessaging.fragments;

import com.project.materialmessaging.classes.ArrayAdapter;
import com.project.materialmessaging.managers.DefaultMessagingAppStatusManager;
import com.project.materialmessaging.utils.ArrayAdapterBuilder;

class ThreadFragment$22
  implements DefaultMessagingAppStatusManager.DefaultAppListener
{
  final ThreadFragment fragment;

  ThreadFragment$22(ThreadFragment fragment)
  {
    this.fragment = fragment;
  }
  
  /**
   * Builds the attachment popup from an array resource and anchors it to the attach button. Item
   * clicks go to ThreadFragment$22$1, which runs the chosen action.
   */
  @Override
  public void onDefaultApp()
  {
    ArrayAdapter adapter = ArrayAdapterBuilder.createFromResource(fragment.mActivity, 2131361800, 2130968608);
    fragment.mActivity.messageContextPopup = fragment.mActivity.initPopupWindow(adapter);
    fragment.mActivity.messageContextPopup.setAnchorView(fragment.mAttachMms);
    fragment.mActivity.messageContextPopup.setAdapter(adapter);
    fragment.mActivity.messageContextPopup.setOnItemClickListener(new ThreadFragment$22$1(this));
    fragment.mActivity.messageContextPopup.show();
  }
}
