/*
 * Once a contact image is retrieved, applies the thread's stored contact color to the editor and
 * the message adapter, redraws the list, and posts a NotifyConversationUpdated event so other
 * listeners can refresh the conversation.
 */
package com.project.materialmessaging.fragments;

import com.project.materialmessaging.fragments.callbacks.ContactImageListener;
import com.project.materialmessaging.fragments.classes.NotifyConversationUpdated;
import com.project.materialmessaging.utils.Preferences;

import de.greenrobot.event.EventBus;

class RecolorContactImageListener
  implements ContactImageListener
{
  final ThreadFragment fragment;

  RecolorContactImageListener(ThreadFragment fragment)
  {
    this.fragment = fragment;
  }
  
  @Override
  public void contactImageRetrieved()
  {
    fragment.setEditorColors(Preferences.sInstance.getContactColor(fragment.mThread.id, false));
    fragment.mAdapter.updateContactColor();
    fragment.mAdapter.notifyDataSetChanged();
    EventBus.getDefault().post(new NotifyConversationUpdated());
  }
}
