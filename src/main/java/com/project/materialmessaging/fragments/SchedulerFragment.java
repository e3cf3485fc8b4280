/*
 * Builds a dialog that lists every stored ScheduledMessage record and cancels the one the user
 * taps. onCreateDialog queries the records, turns each into a text row and keeps the queried list
 * so a tapped position maps back to its record. cancel removes both the record and the
 * JobScheduler job with the same id. The static hasScheduledMessages lets callers ask whether any
 * record exists without querying on the main thread.
 */
package com.project.materialmessaging.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.job.JobScheduler;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.text.format.DateUtils;

import com.project.materialmessaging.MaterialMessagingApp;
import com.project.materialmessaging.Messager;
import com.project.materialmessaging.R;
import com.project.materialmessaging.classes.ScheduledMessage;
import com.project.materialmessaging.managers.ExecutorManager;

import java.util.List;

/**
 * Lists the scheduled messages that are still waiting, soonest first. Tapping one cancels it: its
 * record and its JobScheduler job (whose id is the record's id) are removed.
 */
public class SchedulerFragment extends DialogFragment {

    private static final String TAG = SchedulerFragment.class.getSimpleName();

    public interface ScheduledMessageCount {
        void hasScheduledMessages(boolean scheduled);
    }

    public static SchedulerFragment newInstance() {
        return new SchedulerFragment();
    }

    /**
     * Counts the records off the main thread and answers on it.
     */
    public static void hasScheduledMessages(final ScheduledMessageCount callback) {
        // The handler is bound to the main looper, so the callback runs on the main thread
        // whichever thread called this method.
        final Handler handler = new Handler(Looper.getMainLooper());
        ExecutorManager.mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Any row at all gives true; an empty table gives false.
                final boolean scheduled = ScheduledMessage.count(ScheduledMessage.class) > 0;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.hasScheduledMessages(scheduled);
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
        // No where clause is given, so every record is loaded, ordered by the M_DATE column; the
        // list is final so the click listener can index it.
        final List<ScheduledMessage> messages = ScheduledMessage.find(ScheduledMessage.class, null, null, null, "M_DATE", null);
        String[] rows = new String[messages.size()];
        for (int i = 0; i < rows.length; i++) {
            ScheduledMessage message = messages.get(i);
            // Each row reads as the formatted date and time, " · ", the telephones, then the
            // message text on a second line.
            rows[i] = DateUtils.formatDateTime(getActivity(), message.mDate,
                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME)
                    + " · " + message.mTelephones + "\n" + message.mMessage;
        }

        return new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.scheduler_title, rows.length))
                .setItems(rows, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The rows were built in list order, so position i is the record at
                        // messages.get(i).
                        cancel(messages.get(which));
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    static void cancel(ScheduledMessage message) {
        JobScheduler jobScheduler = MaterialMessagingApp.getJobScheduler();
        // The job is cancelled under the record's id narrowed to int, so record 42 cancels job 42;
        // the record is deleted afterwards.
        jobScheduler.cancel(message.getId().intValue());
        message.delete();
    }
}
