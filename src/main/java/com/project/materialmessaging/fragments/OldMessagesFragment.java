/*
 * Offers a single-choice list of ages and, on delete, computes a cutoff of now minus the chosen
 * age and passes it to deleteOlderThan. mChoice indexes both R.array.old_messages_ages and AGES
 * and is saved across recreation. deleteOlderThan runs on the shared executor: it deletes SMS,
 * then MMS, clears the conversations cache, and posts a count notice and a reload event, with
 * progress shown around the work.
 */
package com.project.materialmessaging.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.os.Bundle;
import android.provider.Telephony;
import android.support.v4.app.DialogFragment;
import android.util.Log;

import com.project.materialmessaging.Messager;
import com.project.materialmessaging.R;
import com.project.materialmessaging.caches.ConversationsCache;
import com.project.materialmessaging.classes.LocalNotification;
import com.project.materialmessaging.fragments.classes.ReloadConversationList;
import com.project.materialmessaging.managers.ExecutorManager;

import de.greenrobot.event.EventBus;

/**
 * Clears out old messages: the user picks an age, and every unlocked SMS and MMS older than that
 * is deleted from all conversations. Locked messages are kept.
 */
public class OldMessagesFragment extends DialogFragment {

    private static final String TAG = OldMessagesFragment.class.getSimpleName();
    private static final String CHOICE = "CHOICE";

    /**
     * One day is 86,400,000 ms; the long literal keeps products such as 730 * DAY (63,072,000,000)
     * from overflowing int.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    /**
     * Ages matching R.array.old_messages_ages, in milliseconds.
     */
    static final long[] AGES = { 30 * DAY, 90 * DAY, 180 * DAY, 365 * DAY, 730 * DAY };

    /**
     * Index 3 preselects 365 days in AGES.
     */
    int mChoice = 3;

    public static OldMessagesFragment newInstance() {
        return new OldMessagesFragment();
    }

    public void show(Messager activity) {
        show(activity.getSupportFragmentManager(), TAG);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Restores the earlier pick after recreation, keeping the current value when none was
            // saved.
            mChoice = savedInstanceState.getInt(CHOICE, mChoice);
        }
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.old_messages_title)
                .setSingleChoiceItems(R.array.old_messages_ages, mChoice, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mChoice = which;
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.old_messages_delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // For example, choice 0 gives a cutoff of now minus 2,592,000,000 ms (30
                        // days).
                        deleteOlderThan((Messager) getActivity(), System.currentTimeMillis() - AGES[mChoice]);
                    }
                })
                .create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(CHOICE, mChoice);
    }

    /**
     * Deletes off the main thread, then tells the user how many messages went and reloads the
     * list. SMS dates are in milliseconds, MMS dates in seconds.
     */
    static void deleteOlderThan(final Messager activity, final long cutoffMillis) {
        ExecutorManager.mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Progress is shown before the deletes and hidden at the end even if they fail,
                // because the catch lets the run continue.
                activity.showProgress();
                ContentResolver resolver = activity.getContentResolver();
                int deleted = 0;
                try {
                    // LOCKED = 0 spares locked messages; the cutoff goes in as a bound argument
                    // rather than being pasted into the query.
                    deleted += resolver.delete(Telephony.Sms.CONTENT_URI,
                            Telephony.Sms.DATE + " < ? AND " + Telephony.Sms.LOCKED + " = 0",
                            new String[] { String.valueOf(cutoffMillis) });
                    // MMS dates are in seconds, so the cutoff is divided by 1000; for example,
                    // 1,700,000,000,000 ms becomes 1,700,000,000 s.
                    deleted += resolver.delete(Telephony.Mms.CONTENT_URI,
                            Telephony.Mms.DATE + " < ? AND " + Telephony.Mms.LOCKED + " = 0",
                            new String[] { String.valueOf(cutoffMillis / 1000) });
                } catch (Exception e) {
                    // If the MMS delete throws, the SMS count already added is still reported; if
                    // the SMS delete throws, the count stays 0.
                    Log.e(TAG, "Deleting old messages failed", e);
                }
                // Cleared whether or not the deletes succeeded, and before the reload event is
                // posted.
                ConversationsCache.sInstance.clear();
                // The deleted count is formatted into the old_messages_deleted string.
                EventBus.getDefault().post(new LocalNotification(activity.getString(R.string.old_messages_deleted, deleted)));
                EventBus.getDefault().post(new ReloadConversationList());
                activity.hideProgress();
            }
        });
    }
}
