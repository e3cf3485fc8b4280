/*
 * Finishes a send for a new conversation once the recipient chips have been resolved to contacts.
 * It stores the contacts on the thread and on the payload, hides the chips, looks up the thread id
 * for that contact set and fills in the thread name. It then hands the payload to sendSmsOrMms. An
 * empty result only posts a no-contacts notice and sends nothing.
 */
package com.project.materialmessaging.fragments;

import android.util.Log;

import com.project.materialmessaging.R;
import com.project.materialmessaging.caches.ConversationsCache;
import com.project.materialmessaging.classes.LocalNotification;
import com.project.materialmessaging.fragments.classes.MessagePayload;
import com.project.materialmessaging.listeners.GetContactsFromChips;
import com.project.materialmessaging.managers.MessageManager;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

class SendMessageContactsListener
  implements GetContactsFromChips
{
  final ThreadFragment fragment;
  final MessagePayload messagePayload;

  SendMessageContactsListener(ThreadFragment fragment, MessagePayload messagePayload)
  {
    this.fragment = fragment;
    this.messagePayload = messagePayload;
  }
  
  @Override
  public void onContactsObtained(ArrayList contacts)
  {
    if (contacts.size() == 0)
    {
      EventBus.getDefault().post(new LocalNotification(fragment.mActivity.getString(R.string.no_contacts_found)));
      return;
    }
    fragment.mThread.contacts = contacts;
    messagePayload.mContacts = contacts;
    Log.d(ThreadFragment.class.getSimpleName(), "Contacts: " + messagePayload.mContacts.toString());
    fragment.mChipsManager.hideChips();
    // The thread id is looked up from the resolved contacts, and the same id is written to both
    // the thread and the payload before sending.
    int threadId = MessageManager.sInstance.getThreadIdForContacts(contacts);
    fragment.mThread.id = threadId;
    Log.d(ThreadFragment.class.getSimpleName(), "Thread ID: " + fragment.mThread.id);
    messagePayload.mThreadId = threadId;
    // mThread.name is read only after this call, which receives the thread with its new contacts
    // already set.
    ConversationsCache.sInstance.processNameFromContacts(fragment.mThread);
    messagePayload.mName = fragment.mThread.name;
    fragment.sendSmsOrMms(messagePayload);
  }
}
