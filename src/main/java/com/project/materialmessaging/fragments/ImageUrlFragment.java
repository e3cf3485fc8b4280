/*
 * Builds a dialog with one URL text field for the thread id given to newInstance, which travels in
 * the fragment arguments so it survives recreation. On OK the text is trimmed and normalised, a
 * non-network address ends with a notice, and a valid one goes to MessageManager as the IMAGE_URL
 * selection.
 */
package com.project.materialmessaging.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.InputType;
import android.webkit.URLUtil;
import android.widget.EditText;

import com.project.materialmessaging.Messager;
import com.project.materialmessaging.R;
import com.project.materialmessaging.classes.LocalNotification;
import com.project.materialmessaging.managers.MessageManager;

import de.greenrobot.event.EventBus;

/**
 * Asks for the address of an image on the web and attaches it to the thread's message.
 * MessageManager downloads it as the IMAGE_URL attachment, whose intent carries the address as
 * its action.
 */
public class ImageUrlFragment extends DialogFragment {

    private static final String TAG = ImageUrlFragment.class.getSimpleName();
    private static final String THREAD_ID = "THREAD_ID";

    public static ImageUrlFragment newInstance(int threadId) {
        ImageUrlFragment fragment = new ImageUrlFragment();
        Bundle args = new Bundle();
        args.putInt(THREAD_ID, threadId);
        fragment.setArguments(args);
        return fragment;
    }

    public void show(Messager activity) {
        show(activity.getSupportFragmentManager(), TAG);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Falls back to -1 when the argument is missing.
        final int threadId = getArguments().getInt(THREAD_ID, -1);
        final EditText url = new EditText(getActivity());
        url.setHint(R.string.thread_image_url_hint);
        url.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        // Converts 20 dp to pixels; for example, a density of 2.0 gives 40 px of padding on each
        // side.
        int padding = (int) (20 * getResources().getDisplayMetrics().density);
        url.setPadding(padding, padding, padding, padding);
        return new AlertDialog.Builder(getActivity(), R.style.AlertDialogTheme)
                .setTitle(R.string.thread_image_url_title)
                .setView(url)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // guessUrl adds a scheme when the user left it out; trimming first drops
                        // stray spaces around the pasted text.
                        String address = URLUtil.guessUrl(url.getText().toString().trim());
                        // isNetworkUrl accepts only http and https addresses, so anything else
                        // ends with a notice and no attachment is made.
                        if (!URLUtil.isNetworkUrl(address)) {
                            EventBus.getDefault().post(new LocalNotification(getString(R.string.thread_image_url_invalid)));
                            return;
                        }
                        // The download and the preview are left to MessageManager, with the host
                        // activity as the context.
                        MessageManager.sInstance.processMmsAttachmentSelection(getActivity(), threadId, ThreadFragment.IMAGE_URL, new Intent(address));
                    }
                })
                .create();
    }
}
