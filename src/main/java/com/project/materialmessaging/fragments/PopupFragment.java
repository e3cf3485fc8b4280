package com.project.materialmessaging.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.project.materialmessaging.Messager;
import com.project.materialmessaging.R;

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
                            // Positions follow R.array.attachment_types and equal ThreadFragment's
                            // request codes; the thread's attachment menu runs the choice.
                            new AttachmentMenuItemClickListener(new AttachmentMenuDefaultAppListener(activity.mThreadFragment))
                                    .onItemClick(null, null, which, which);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
