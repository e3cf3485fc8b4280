/*
 * Called by DraftsManager once a draft is saved: it posts a local "draft saved" notification and,
 * only when the owning SaveThreadDraftRunnable is not a new-message draft, a
 * NotifyConversationUpdated event.
 */
package com.project.materialmessaging.fragments;

import com.project.materialmessaging.R;
import com.project.materialmessaging.classes.LocalNotification;
import com.project.materialmessaging.fragments.classes.NotifyConversationUpdated;
import com.project.materialmessaging.managers.DraftsManager;

import de.greenrobot.event.EventBus;

class DraftSavedCallback implements DraftsManager.SaveDraftCallback {

    final SaveThreadDraftRunnable owner;

    DraftSavedCallback(SaveThreadDraftRunnable owner) {
        this.owner = owner;
    }

    @Override
    public void onDraftSaved() {
        try {
            EventBus.getDefault().post(new LocalNotification(owner.context.getString(R.string.draft_saved)));
            if (!owner.isNewMessageDraft) {
                EventBus.getDefault().post(new NotifyConversationUpdated());
            }
        } catch (Exception e) {
            // Failures, such as a context that can no longer resolve strings, are printed and
            // swallowed.
            e.printStackTrace();
        }
    }
}
