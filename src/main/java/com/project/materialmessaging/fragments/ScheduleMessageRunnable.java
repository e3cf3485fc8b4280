/*
 * Schedules the composed message for a picked date and time. The target time is built from the
 * picked fields; a time not in the future is refused with a notification. Otherwise a
 * ScheduledMessage holding the editor text, recipients and MessageManager's attachment Uri and
 * mime type is saved, a job is registered by its id, and the composer is cleared. The progress
 * indicator is hidden on both paths, and for threads that are not existing ones the activity
 * navigates back through the handler.
 */
package com.project.materialmessaging.fragments;

import android.util.Log;

import com.project.materialmessaging.R;
import com.project.materialmessaging.classes.LocalNotification;
import com.project.materialmessaging.classes.ScheduledMessage;
import com.project.materialmessaging.fragments.classes.MessageThread;
import com.project.materialmessaging.managers.MessageManager;

import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

class ScheduleMessageRunnable implements Runnable {

    final ThreadFragment fragment;
    final int hourOfDay;
    final int minute;
    final int year;
    final int monthOfYear;
    final int dayOfMonth;
    final String telephones;

    ScheduleMessageRunnable(ThreadFragment fragment, int hourOfDay, int minute, int year, int monthOfYear, int dayOfMonth, String telephones) {
        this.fragment = fragment;
        this.hourOfDay = hourOfDay;
        this.minute = minute;
        this.year = year;
        this.monthOfYear = monthOfYear;
        this.dayOfMonth = dayOfMonth;
        this.telephones = telephones;
    }

    @Override
    public void run() {
        // The Calendar starts at the current moment, so seconds and milliseconds keep their
        // current values; picking 14:30 at 10:15:42.500 yields 14:30:42.500 on the chosen day.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hourOfDay);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.YEAR, year);
        // Calendar.MONTH is zero-based (0 is January), so monthOfYear must be zero-based as well.
        c.set(Calendar.MONTH, monthOfYear);
        c.set(Calendar.DAY_OF_MONTH, dayOfMonth);

        Log.d(ThreadFragment.class.getSimpleName(), "Day of month in Calendar: " + c.get(Calendar.DAY_OF_MONTH));

        long time = c.getTimeInMillis();

        // JobInfo refuses a negative delay (sendToJobScheduler), so a time already past is not
        // saved and the message stays in the editor.
        if (time <= System.currentTimeMillis()) {
            // A time equal to now is refused too.
            EventBus.getDefault().post(new LocalNotification(fragment.mActivity.getString(R.string.schedule_time_passed)));
            fragment.mActivity.hideProgress();
            return;
        }

        // MessageManager's rawUri must be set before this runs because it is converted with
        // toString().
        final ScheduledMessage message = new ScheduledMessage(fragment.mEditor.getText().toString(), telephones, time, MessageManager.sInstance.rawUri.toString(), MessageManager.sInstance.mMimeType);
        // Saved before scheduling because the job is registered with the id assigned by save().
        message.save();

        fragment.sendToJobScheduler(time, message.getId());

        // The formatted time is used only for the debug log.
        SimpleDateFormat df = new SimpleDateFormat("MMM d yyyy, h:mm a", Locale.getDefault());
        Date initializedDate = new Date(message.mDate);
        String formattedTime = df.format(initializedDate);

        Log.d(ThreadFragment.class.getSimpleName(), "Message scheduled for: " + formattedTime);
        EventBus.getDefault().post(new LocalNotification(fragment.mActivity.getString(R.string.message_scheduled)));

        fragment.clearMessage();
        fragment.mActivity.hideProgress();

        if (fragment.mThread.type != MessageThread.Type.EXISTING_THREAD) {
            // Posted to the fragment's handler, so navigation runs on the handler's thread after
            // this runnable returns.
            fragment.mHandler.post(new Runnable() {
                @Override
                public void run() {
                    fragment.mActivity.onBackPressed();
                }
            });
        }
    }
}
