/*
 * Carries out one choice from the attachment popup. It closes the popup, then acts on the item's
 * position: it takes a photo or asks for camera permission, starts a picker or recorder activity
 * with a request code the fragment handles, or opens the image address dialog. The fragment is
 * reached through the listener chain itemListener.resultListener.fragment, and each branch returns
 * after one action.
 */
package com.project.materialmessaging.fragments;

import android.content.Intent;
import android.provider.ContactsContract;
import android.provider.MediaStore;

import com.project.materialmessaging.R;
import com.project.materialmessaging.classes.LocalNotification;
import com.project.materialmessaging.managers.ConfigValuesManager;
import com.project.materialmessaging.managers.permissions.PermissionsManager;
import com.project.materialmessaging.utils.ResourceUtils;

import de.greenrobot.event.EventBus;

class AttachmentMenuChoiceRunnable
  implements Runnable
{
  /**
   * Listener that created this runnable; its resultListener leads to the ThreadFragment that
   * receives every activity result started here.
   */
  final AttachmentMenuItemClickListener itemListener;
  /**
   * Zero-based index of the tapped row; positions 0 to 8 each map to one action, and any other
   * value only closes the popup.
   */
  final int position;

  AttachmentMenuChoiceRunnable(AttachmentMenuItemClickListener itemListener, int position)
  {
    this.itemListener = itemListener;
    this.position = position;
  }
  
  @Override
  public void run()
  {
    // The popup is closed before the switch, so it is dismissed on every path, including an
    // unknown position.
    itemListener.resultListener.fragment.mActivity.closePopupWindow();
    switch (position)
    {
    default: 
      return;
    // Position 0 takes a photo directly when the camera permission is held; otherwise it only
    // requests the permission and starts no shot here.
    case 0: 
      if (PermissionsManager.sInstance.hasCameraPermission(itemListener.resultListener.fragment.mActivity))
      {
        itemListener.resultListener.fragment.requestCameraShot();
        return;
      }
      PermissionsManager.sInstance.requestCameraPermission(itemListener.resultListener.fragment.mActivity);
      return;
    case 1: 
      // Position 1 opens a document picker limited to openable images, and the chosen content
      // comes back under the IMAGE request code.
      Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
      intent.addCategory(Intent.CATEGORY_OPENABLE);
      intent.setType("image/*");
      itemListener.resultListener.fragment.startActivityForResult(intent, ThreadFragment.IMAGE);
      return;
    case 2: 
      // Position 2 shows the dialog for entering an image address, tied to the current thread id.
      ImageUrlFragment.newInstance(itemListener.resultListener.fragment.mThread.id).show(itemListener.resultListener.fragment.mActivity);
      return;
    case 3: 
      // Position 3 is the same picker as position 1, narrowed to GIF and returned under the GIF
      // code so the fragment can tell the two apart.
      intent = new Intent(Intent.ACTION_GET_CONTENT);
      intent.addCategory(Intent.CATEGORY_OPENABLE);
      intent.setType("image/gif");
      itemListener.resultListener.fragment.startActivityForResult(intent, ThreadFragment.GIF);
      return;
    case 4: 
      // Position 4 records a new video with a camera app.
      intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
      // The carrier's maxMessageSize setting caps the recording size; EXTRA_SIZE_LIMIT is read as
      // a long, hence the cast from int.
      intent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, (long) ConfigValuesManager.sInstance.getCarrierConfigValues().getInt("maxMessageSize"));
      // Quality 0 asks the recorder for low quality, which keeps the file small.
      intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
      // resolveActivity returns null when no installed app handles the intent, and starting it
      // then would throw, so a notice is posted instead.
      if (intent.resolveActivity(itemListener.resultListener.fragment.mActivity.getPackageManager()) != null)
      {
        // The recorder writes the video to a fresh temporary file URI instead of returning it
        // inline.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, ResourceUtils.generateNewTempFileUri(itemListener.resultListener.fragment.mActivity));
        itemListener.resultListener.fragment.startActivityForResult(intent, ThreadFragment.RECORD_VIDEO);
        return;
      }
      EventBus.getDefault().post(new LocalNotification(itemListener.resultListener.fragment.mActivity.getString(R.string.no_video_app)));
      return;
    case 5: 
      // Position 5 picks an existing video under the VIDEO code.
      intent = new Intent(Intent.ACTION_GET_CONTENT);
      intent.addCategory(Intent.CATEGORY_OPENABLE);
      intent.setType("video/*");
      itemListener.resultListener.fragment.startActivityForResult(intent, ThreadFragment.VIDEO);
      return;
    case 6: 
      intent = new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
      // Position 6 records audio, capped in bytes by the same carrier size, with the same check
      // that a recorder app is installed.
      intent.putExtra(MediaStore.Audio.Media.EXTRA_MAX_BYTES, (long) ConfigValuesManager.sInstance.getCarrierConfigValues().getInt("maxMessageSize"));
      if (intent.resolveActivity(itemListener.resultListener.fragment.mActivity.getPackageManager()) != null)
      {
        itemListener.resultListener.fragment.startActivityForResult(intent, ThreadFragment.RECORD_AUDIO);
        return;
      }
      EventBus.getDefault().post(new LocalNotification(itemListener.resultListener.fragment.mActivity.getString(R.string.no_sound_recorder_app)));
      return;
    case 7: 
      // Position 7 picks an existing audio file under the AUDIO code.
      intent = new Intent(Intent.ACTION_GET_CONTENT);
      intent.addCategory(Intent.CATEGORY_OPENABLE);
      intent.setType("audio/*");
      itemListener.resultListener.fragment.startActivityForResult(intent, ThreadFragment.AUDIO);
      return;
    case 8: 
      // Position 8 picks an entry from the contacts provider, returned under the CONTACT code.
      itemListener.resultListener.fragment.startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI), ThreadFragment.CONTACT);
      return;
    }
  }
}
