package com.project.materialmessaging.fragments;

import com.project.materialmessaging.R;
import com.project.materialmessaging.classes.ArrayAdapter;
import com.project.materialmessaging.managers.DefaultMessagingAppStatusManager;
import com.project.materialmessaging.utils.ArrayAdapterBuilder;

class AttachmentMenuDefaultAppListener
  implements DefaultMessagingAppStatusManager.DefaultAppListener
{
  final ThreadFragment fragment;

  AttachmentMenuDefaultAppListener(ThreadFragment fragment)
  {
    this.fragment = fragment;
  }
  
  /**
   * Builds the attachment popup from an array resource and anchors it to the attach button. Item
   * clicks go to AttachmentMenuItemClickListener, which runs the chosen action.
   */
  @Override
  public void onDefaultApp()
  {
    ArrayAdapter adapter = ArrayAdapterBuilder.createFromResource(fragment.mActivity, R.array.attachment_types, R.layout.popup_item);
    fragment.mActivity.messageContextPopup = fragment.mActivity.initPopupWindow(adapter);
    fragment.mActivity.messageContextPopup.setAnchorView(fragment.mAttachMms);
    fragment.mActivity.messageContextPopup.setAdapter(adapter);
    fragment.mActivity.messageContextPopup.setOnItemClickListener(new AttachmentMenuItemClickListener(this));
    fragment.mActivity.messageContextPopup.show();
  }
}
