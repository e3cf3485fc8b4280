package com.project.materialmessaging.fragments;

import android.view.View;
import android.widget.AdapterView;

/**
 * Item clicks of the attachment popup built by AttachmentMenuDefaultAppListener. The chosen action
 * runs through AttachmentMenuChoiceRunnable, posted to the fragment's main-thread handler so the
 * click finishes first.
 */
class AttachmentMenuItemClickListener implements AdapterView.OnItemClickListener {

    final AttachmentMenuDefaultAppListener resultListener;

    AttachmentMenuItemClickListener(AttachmentMenuDefaultAppListener resultListener) {
        this.resultListener = resultListener;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        resultListener.fragment.mHandler.post(new AttachmentMenuChoiceRunnable(this, position));
    }
}
