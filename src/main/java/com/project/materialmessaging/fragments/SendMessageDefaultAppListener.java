/*
 * Checks and assembles an outgoing message when the app is the default messaging app, then passes
 * it to processSendConfirm. It refuses to send when there are no recipients or while an attachment
 * is loading. It then clears the thread's notification, appends the thread signature and decides
 * between SMS and MMS from the text and the recipient count. For an existing thread the count
 * comes from its stored contacts; otherwise it comes from the chips.
 */
package com.project.materialmessaging.fragments;

import android.text.TextUtils;
import android.util.Log;

import com.project.materialmessaging.R;
import com.project.materialmessaging.classes.LocalNotification;
import com.project.materialmessaging.fragments.classes.MessagePayload;
import com.project.materialmessaging.fragments.classes.MessageThread;
import com.project.materialmessaging.managers.AnalyticsManager;
import com.project.materialmessaging.managers.DefaultMessagingAppStatusManager;
import com.project.materialmessaging.managers.MessageManager;
import com.project.materialmessaging.managers.NotificationManager;
import com.project.materialmessaging.utils.Preferences;

import de.greenrobot.event.EventBus;

class SendMessageDefaultAppListener
  implements DefaultMessagingAppStatusManager.DefaultAppListener
{
  final ThreadFragment fragment;

  SendMessageDefaultAppListener(ThreadFragment fragment)
  {
    this.fragment = fragment;
  }
  
  @Override
  public void onDefaultApp()
  {
    // A new or temporary thread takes its recipients from the chips, so zero chips means there is
    // nobody to send to.
    if ((fragment.mThread.type != MessageThread.Type.EXISTING_THREAD) && (fragment.mChipsManager.currentChipCount() == 0))
    {
      EventBus.getDefault().post(new LocalNotification(fragment.mActivity.getString(R.string.no_recipients)));
      return;
    }
    // An existing thread uses its stored contacts instead of chips.
    if ((fragment.mThread.type == MessageThread.Type.EXISTING_THREAD) && (fragment.mThread.contacts.size() == 0))
    {
      EventBus.getDefault().post(new LocalNotification(fragment.mActivity.getString(R.string.no_recipients)));
      return;
    }
    // Sending is refused while an attachment is still being loaded into MessageManager, so an
    // attachment that is not ready is never sent.
    if (MessageManager.sInstance.mIsAttaching)
    {
      EventBus.getDefault().post(new LocalNotification(fragment.mActivity.getString(R.string.attachment_loading)));
      return;
    }
    NotificationManager.sInstance.clearRegularNotification(fragment.mThread.id);
    String message = fragment.mEditor.getText().toString();
    if (!TextUtils.isEmpty(Preferences.sInstance.getThreadSpecificSignature(fragment.mThread.id))) {
      // A blank line separates the signature from the body: text "Hi" with signature "Bob" becomes
      // "Hi\n\nBob".
      message = message + "\n\n" + Preferences.sInstance.getThreadSpecificSignature(fragment.mThread.id);
    }
    try
    {
      // A group event is logged only when more than one recipient is counted.
      if ((fragment.mThread.type == MessageThread.Type.EXISTING_THREAD ? fragment.mThread.contacts.size() : fragment.mChipsManager.currentChipCount()) > 1) {
        AnalyticsManager.sInstance.sendEvent(MessageManager.class.getSimpleName(), "sendMms", "group_message");
      }
    }
    catch (Exception e)
    {
      // Analytics failures must not block sending
    }
    boolean mmsMessage = MessageManager.sInstance.isMmsMessage(message, fragment.mThread.type == MessageThread.Type.EXISTING_THREAD ? fragment.mThread.contacts.size() : fragment.mChipsManager.currentChipCount());
    // The payload takes a snapshot of the editor text and line count, the MMS flag, the shared
    // attachment bytes and mime type, and the thread's contacts, id, name and type.
    MessagePayload payload = new MessagePayload(message, fragment.mEditor.getLineCount(), mmsMessage, MessageManager.sInstance.mBytes, MessageManager.sInstance.mMimeType, fragment.mThread.contacts, fragment.mThread.id, fragment.mThread.name, fragment.mThread.type);
    Log.d(ThreadFragment.class.getSimpleName(), "MimeType before send: " + MessageManager.sInstance.mMimeType);
    // Nothing is sent only when both the attachment and the text are empty; because the signature
    // is already appended, a thread with a signature passes this check even with an empty editor.
    if ((payload.mAttachmentBytes.length == 0) && (message.length() == 0))
    {
      EventBus.getDefault().post(new LocalNotification(fragment.mActivity.getString(R.string.nothing_to_send)));
      return;
    }
    fragment.processSendConfirm(payload);
  }
}
