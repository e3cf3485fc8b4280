/*
 * Job service that runs one of two scheduled tasks, chosen by an enum ordinal in the job extras:
 * re-enabling notifications, or loading a saved scheduled message by id and sending it.
 */
package com.project.materialmessaging;

import android.app.job.JobParameters;
import android.app.job.JobService;

import com.project.materialmessaging.classes.ScheduledMessage;
import com.project.materialmessaging.utils.Preferences;
import com.splunk.mint.Mint;

public class MaterialJobScheduler extends JobService {
    public enum Job {
        JOB_TYPE_WAKE_NOTIFICATIONS,
        JOB_TYPE_SEND_MESSAGE
    }
    public static final String JOB_TYPE = "JOB_TYPE";
    public static final String ID_OF_SCHEDULED_MESSAGE = "ID_OF_SCHEDULED_MESSAGE";
    @Override
    public boolean onStartJob(JobParameters params) {
        // The job type is stored as an ordinal, so reordering Job breaks jobs already scheduled; a
        // missing extra reads as 0, which selects JOB_TYPE_WAKE_NOTIFICATIONS.
        switch (Job.values()[params.getExtras().getInt(JOB_TYPE)]) {
            case JOB_TYPE_WAKE_NOTIFICATIONS:
                Preferences.sInstance.setNotificationsEnabled(true);
                break;
            case JOB_TYPE_SEND_MESSAGE:
                try {
                    ScheduledMessage scheduledMessage = ScheduledMessage.findById(ScheduledMessage.class, params.getExtras().getLong(ID_OF_SCHEDULED_MESSAGE));
                    scheduledMessage.send(MaterialJobScheduler.this);
                } catch (Exception e) {
                    e.printStackTrace();
                    Mint.logException(e);
                }
                break;
        }
        // false: the work is done by now, so the job is finished and its wake lock released.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning false asks the system not to reschedule a job that was stopped.
        return false;
    }
}
