/*
 * Restores a saved draft into the open thread once DraftsManager has fetched it. It announces the
 * restore, puts the draft's attachment bytes, mime type and raw URI back into the shared
 * MessageManager state, refills the editor and rebuilds the attachment preview. For a new-message
 * draft it also deletes the stored draft row, turns the thread back into an empty temporary thread
 * and restores each recipient as a chip.
 */
package com.project.materialmessaging.fragments;

import android.net.Uri;

import com.project.materialmessaging.R;
import com.project.materialmessaging.classes.Contact;
import com.project.materialmessaging.classes.LocalNotification;
import com.project.materialmessaging.fragments.classes.MessageThread;
import com.project.materialmessaging.managers.DraftsManager;
import com.project.materialmessaging.managers.MessageManager;
import com.google.android.mms.util_alt.SqliteWrapper;

import de.greenrobot.event.EventBus;

class DraftRetrievedCallback
  implements DraftsManager.GetDraftCallback
{
  final ThreadFragment fragment;

  DraftRetrievedCallback(ThreadFragment fragment)
  {
    this.fragment = fragment;
  }
  
  @Override
  public void onDraftRetrieved(DraftsManager.Draft draft)
  {
    EventBus.getDefault().post(new LocalNotification(fragment.mActivity.getString(R.string.draft_restored)));
    MessageManager.sInstance.mBytes = draft.attachment;
    MessageManager.sInstance.mMimeType = draft.mime;
    MessageManager.sInstance.rawUri = Uri.parse(draft.rawUri);
    fragment.mEditor.setText(draft.message);
    // Moves the cursor to the end, so typing continues after the restored text.
    fragment.mEditor.setSelection(fragment.mEditor.getText().length());
    fragment.restoreMmsAttachmentPreview();
    if (draft.isDraftNewMessage)
    {
      // Deletes the provider row that held the new-message draft, because its content now lives in
      // the editor and the chips.
      SqliteWrapper.delete(fragment.mActivity, fragment.mActivity.getContentResolver(), Uri.parse(draft.uriOfNewMessageDraft), null, null);
      fragment.mThread.type = MessageThread.Type.TEMP_THREAD;
      fragment.mThread.messageCount = 0;
      for (Contact contact : draft.contacts)
      {
        fragment.mChipsManager.addRawChip(contact.getName(), contact.getNumber(), contact.getAvatar());
      }
    }
  }
}
