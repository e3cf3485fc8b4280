/*
 * Shows a dialog with one text field for a thread's signature and stores the trimmed text when OK
 * is pressed. The thread id travels in the fragment arguments set by newInstance. When the dialog
 * is recreated, the text typed so far is restored from the saved state rather than reloaded from
 * Preferences. Cancel stores nothing.
 */
package com.project.materialmessaging.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;

import com.project.materialmessaging.Messager;
import com.project.materialmessaging.R;
import com.project.materialmessaging.classes.LocalNotification;
import com.project.materialmessaging.utils.Preferences;

import de.greenrobot.event.EventBus;

/**
 * Edits the signature of one thread, the text added under every message sent in it. It starts
 * with the thread's current signature (the default signature when the thread has none of its
 * own); saving an empty text leaves the thread without a signature.
 */
public class SignatureFragment extends DialogFragment {

    private static final String TAG = SignatureFragment.class.getSimpleName();
    private static final String THREAD_ID = "THREAD_ID";
    private static final String TEXT = "TEXT";

    EditText mSignature;

    public static SignatureFragment newInstance(int threadId) {
        SignatureFragment fragment = new SignatureFragment();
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
        // newInstance always puts THREAD_ID; -1 is only the fallback when the argument is missing.
        final int threadId = getArguments().getInt(THREAD_ID, -1);
        mSignature = new EditText(getActivity());
        mSignature.setHint(R.string.thread_signature_hint);
        // A non-null savedInstanceState means recreation, so the unsaved text from
        // onSaveInstanceState wins over the stored signature.
        String text = savedInstanceState != null ? savedInstanceState.getString(TEXT) : Preferences.sInstance.getThreadSpecificSignature(threadId);
        if (text != null) {
            mSignature.setText(text);
            // Puts the cursor after the last character so typing continues the text.
            mSignature.setSelection(mSignature.getText().length());
        }
        // 20 dp converted to pixels: at a density of 2.0 this gives 40 px on every side.
        int padding = (int) (20 * getResources().getDisplayMetrics().density);
        mSignature.setPadding(padding, padding, padding, padding);
        return new AlertDialog.Builder(getActivity(), R.style.AlertDialogTheme)
                .setTitle(R.string.thread_signature_title)
                .setView(mSignature)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Trimming drops surrounding whitespace, so "  sig \n" is stored as "sig"
                        // and a text of only spaces is stored as empty.
                        Preferences.sInstance.setThreadSpecificSignature(threadId, mSignature.getText().toString().trim());
                        EventBus.getDefault().post(new LocalNotification(getString(R.string.thread_signature_saved)));
                    }
                })
                .create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // mSignature is null until onCreateDialog has run, so the text is saved only once the
        // field exists.
        if (mSignature != null) outState.putString(TEXT, mSignature.getText().toString());
    }
}
