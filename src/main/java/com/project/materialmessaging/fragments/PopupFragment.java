package com.project.materialmessaging.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;

import com.project.materialmessaging.Messager;
import com.project.materialmessaging.R;
import com.project.materialmessaging.classes.LocalNotification;
import com.project.materialmessaging.managers.ConfigValuesManager;
import com.project.materialmessaging.managers.permissions.PermissionsManager;
import com.project.materialmessaging.utils.ResourceUtils;

import de.greenrobot.event.EventBus;

/**
 * A list of choices over the thread. CONTENT_TYPES lists the kinds of attachment
 * (R.array.attachment_types); a choice starts the matching picker or recorder for the open
 * ThreadFragment, whose onActivityResult receives it under the request code of that kind.
 */
public class PopupFragment extends DialogFragment {

    public enum PopupFragmentType {
        CONTENT_TYPES
    }

    private static final String TAG = PopupFragment.class.getSimpleName();
    private static final String TYPE = "TYPE";

    public static PopupFragment newInstance(PopupFragmentType type) {
        PopupFragment fragment = new PopupFragment();
        Bundle args = new Bundle();
        args.putSerializable(TYPE, type);
        fragment.setArguments(args);
        return fragment;
    }

    public void show(Messager activity) {
        show(activity.getSupportFragmentManager(), TAG);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.popup_attach_title)
                .setItems(R.array.attachment_types, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Messager activity = (Messager) getActivity();
                        if (activity != null && activity.mThreadFragment != null) {
                            contentTypeChosen(activity, activity.mThreadFragment, which);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    /**
     * Positions follow R.array.attachment_types and equal ThreadFragment's request codes.
     */
    static void contentTypeChosen(Messager activity, ThreadFragment fragment, int position) {
        Intent intent;
        switch (position) {
            case ThreadFragment.CAMERA_SHOT:
                // Without the permission only the request is made; the thread takes the shot when
                // PermissionsChanged reports it granted.
                if (PermissionsManager.sInstance.hasCameraPermission(activity)) {
                    fragment.requestCameraShot();
                } else {
                    PermissionsManager.sInstance.requestCameraPermission(activity);
                }
                break;
            case ThreadFragment.IMAGE:
                fragment.startActivityForResult(picker("image/*"), ThreadFragment.IMAGE);
                break;
            case ThreadFragment.IMAGE_URL:
                ImageUrlFragment.newInstance(fragment.mThread.id).show(activity);
                break;
            case ThreadFragment.GIF:
                fragment.startActivityForResult(picker("image/gif"), ThreadFragment.GIF);
                break;
            case ThreadFragment.RECORD_VIDEO:
                intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, (long) maxMessageSize());
                intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
                if (intent.resolveActivity(activity.getPackageManager()) != null) {
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, ResourceUtils.generateNewTempFileUri(activity));
                    fragment.startActivityForResult(intent, ThreadFragment.RECORD_VIDEO);
                } else {
                    EventBus.getDefault().post(new LocalNotification(activity.getString(R.string.no_video_app)));
                }
                break;
            case ThreadFragment.VIDEO:
                fragment.startActivityForResult(picker("video/*"), ThreadFragment.VIDEO);
                break;
            case ThreadFragment.RECORD_AUDIO:
                intent = new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
                intent.putExtra("android.provider.MediaStore.extra.MAX_BYTES", (long) maxMessageSize());
                if (intent.resolveActivity(activity.getPackageManager()) != null) {
                    fragment.startActivityForResult(intent, ThreadFragment.RECORD_AUDIO);
                } else {
                    EventBus.getDefault().post(new LocalNotification(activity.getString(R.string.no_sound_recorder_app)));
                }
                break;
            case ThreadFragment.AUDIO:
                fragment.startActivityForResult(picker("audio/*"), ThreadFragment.AUDIO);
                break;
            case ThreadFragment.CONTACT:
                fragment.startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI),
                        ThreadFragment.CONTACT);
                break;
        }
    }

    static Intent picker(String mimeType) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(mimeType);
        return intent;
    }

    /**
     * The carrier's largest MMS, in bytes.
     */
    static int maxMessageSize() {
        return ConfigValuesManager.sInstance.getCarrierConfigValues().getInt("maxMessageSize");
    }
}
