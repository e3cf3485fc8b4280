/*
 * Shows the blacklist as a sorted list in a dialog, and offers a static check of whether the list
 * is empty. The check reads BlacklistUtils on the shared executor and posts its answer through a
 * main-looper handler. The dialog reads the list when it is built, on the calling thread, and each
 * tap calls removeFromBlacklist with the number at the tapped position.
 */
package com.project.materialmessaging.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.DialogFragment;

import com.project.materialmessaging.Messager;
import com.project.materialmessaging.R;
import com.project.materialmessaging.managers.ExecutorManager;
import com.project.materialmessaging.utils.BlacklistUtils;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Lists the blacklisted numbers with their count. Tapping a number takes it off the list.
 */
public class BlacklistFragment extends DialogFragment {

    private static final String TAG = BlacklistFragment.class.getSimpleName();

    public interface BlacklistCount {
        void hasBlacklistedConversations(boolean blacklisted);
    }

    public static BlacklistFragment newInstance() {
        return new BlacklistFragment();
    }

    /**
     * Reads the list off the main thread and answers on it.
     */
    public static void hasBlacklistedConversations(final BlacklistCount callback) {
        // Created on the calling thread but bound to the main looper, so the callback lands on the
        // main thread even when this is called from a worker.
        final Handler handler = new Handler(Looper.getMainLooper());
        ExecutorManager.mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final boolean blacklisted = !BlacklistUtils.getBlacklist().isEmpty();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.hasBlacklistedConversations(blacklisted);
                    }
                });
            }
        });
    }

    public void show(Messager activity) {
        show(activity.getSupportFragmentManager(), TAG);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The blacklist is copied so it can be sorted. The click listener indexes this same copy,
        // so the number removed is always the one shown at the tapped row.
        final ArrayList<String> numbers = new ArrayList<>(BlacklistUtils.getBlacklist());
        Collections.sort(numbers);

        return new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.blacklist_title, numbers.size()))
                .setItems(numbers.toArray(new String[numbers.size()]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A setItems tap also closes the dialog, so each opening removes at most
                        // one number.
                        BlacklistUtils.removeFromBlacklist(numbers.get(which));
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
