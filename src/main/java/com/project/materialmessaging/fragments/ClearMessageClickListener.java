/*
 * Dialog button handler that discards the message being composed: it resets MessageManager, clears
 * the fragment's messages, empties the editor and then leaves the screen through the activity's
 * onBackPressed.
 */
package com.project.materialmessaging.fragments;

import android.content.DialogInterface;

import com.project.materialmessaging.managers.MessageManager;

class ClearMessageClickListener implements DialogInterface.OnClickListener {

    final ThreadFragment fragment;

    ClearMessageClickListener(ThreadFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        MessageManager.sInstance.reset();
        fragment.clearMessages();
        fragment.mEditor.setText("");
        fragment.mActivity.onBackPressed();
    }
}
