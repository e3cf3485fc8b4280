/*
 * Tests the extras around the thread screen with Robolectric: sending a message later through the
 * time and date pickers and the job scheduler, snoozing notifications with a wake job, blocking
 * numbers for SMS and MMS, and the fingerprint lock. Tests open either the launcher list with
 * start() or one thread with openThread(), act through the toolbar with overflow(), and then play
 * the phone's part themselves. runJob() hands a pending JobInfo to MaterialJobScheduler, and
 * startServices() starts each service the app has asked for. The class-level Config adds
 * PhoneSmsService and PhoneMobileData as shadows, and the MMS download runs against a local
 * MmscServer.
 */
package com.project.materialmessaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.android.datetimepicker.date.DatePickerDialog;
import com.android.datetimepicker.time.TimePickerDialog;
import com.project.materialmessaging.classes.ScheduledMessage;
import com.project.materialmessaging.managers.FingerprintManager;
import com.project.materialmessaging.managers.NotificationManager;
import com.project.materialmessaging.mmsc.MmscServer;
import com.project.materialmessaging.phone.PhoneApp;
import com.project.materialmessaging.phone.PhoneSmsService;
import com.project.materialmessaging.phone.PhoneMobileData;
import com.project.materialmessaging.receivers.MainMmsReceiver;
import com.project.materialmessaging.utils.BlacklistUtils;
import com.project.materialmessaging.utils.Preferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.Collections;

/** Scheduled messages, snoozed notifications, the blacklist and the fingerprint lock. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PhoneSmsService.class, PhoneMobileData.class})
public class ExtrasTest {
    private static final String ALICE = "+15551230001";
    // Snooze lengths in milliseconds, in menu order. For example, 300000 is 5 minutes and 86400000
    // is 24 hours. Popup choice i maps to SNOOZES[i - 1], because choice 0 cancels the snooze.
    private static final int[] SNOOZES = {300000, 1800000, 3600000, 10800000, 21600000, 43200000, 86400000};

    private ActivityController<Messager> mController;

    /** A phone with a fingerprint sensor and one enrolled finger. */
    public static class SensorPhone extends PhoneApp {
        @Override
        public void onCreate() {
            // The sensor is configured before super.onCreate(), so anything checked during the
            // app's own start already sees detected hardware with one enrolled fingerprint.
            ShadowFingerprintManager sensor = Shadow.extract(getSystemService(android.hardware.fingerprint.FingerprintManager.class));
            sensor.setIsHardwareDetected(true);
            sensor.setDefaultFingerprints(1);
            super.onCreate();
        }
    }

    @Before
    public void setUp() {
        // Every test starts with all permissions granted.
        TestPhone.grantAll();
    }

    @After
    public void tearDown() {
        if (mController != null) mController.pause().stop().destroy();
    }

    @Test
    public void scheduledMessageIsSentWhenItsJobRunsAndCanBeCancelled() throws Exception {
        // openThread seeds one sent message, so the thread exists before the activity opens it.
        Messager messager = openThread(ALICE);
        EditText editor = messager.findViewById(R.id.messageEditor);
        schedule(messager, "See you tomorrow", 1);
        // The editor is cleared only when the scheduled message has been accepted.
        assertTrue(TestPhone.waitFor(() -> editor.getText().length() == 0));  // sent off: the editor is cleared
        schedule(messager, "And the day after", 2);
        assertTrue(TestPhone.waitFor(() -> ScheduledMessage.count(ScheduledMessage.class) == 2 && jobs().getAllPendingJobs().size() == 2));
        ScheduledMessage first = ScheduledMessage.find(ScheduledMessage.class, "M_MESSAGE = ?", "See you tomorrow").get(0);
        // The pending job's id is the ScheduledMessage's database id.
        JobInfo job = jobs().getPendingJob(first.getId().intValue());
        assertEquals(ALICE, first.mTelephones);
        // The job's extras carry the same id back, so the job can find its message when it runs.
        assertEquals(first.getId().longValue(), job.getExtras().getLong(MaterialJobScheduler.ID_OF_SCHEDULED_MESSAGE));
        // The delay should be about one day; the two-minute (120000 ms) tolerance covers the clock
        // moving between picking the time and this check.
        assertTrue(Math.abs(job.getMinLatencyMillis() - 86400000L) < 120000);

        // The scheduler list shows both; tapping the second cancels it.
        back(messager);
        overflow(messager, R.id.action_scheduler_id);
        AlertDialog list = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Both scheduled messages are listed, in the order they were saved.
        assertEquals(2, list.getListView().getAdapter().getCount());
        assertTrue(list.getListView().getAdapter().getItem(1).toString().contains("And the day after"));
        // Tapping a row cancels that message; its job goes with it.
        shadowOf(list).clickOnItem(1);
        assertTrue(TestPhone.waitFor(() -> ScheduledMessage.count(ScheduledMessage.class) == 1));
        assertEquals(1, jobs().getAllPendingJobs().size());

        // Runs the first message's job, which was captured before the cancel.
        runJob(job);
        // sentSms() formats the last sent text as "number: text".
        assertTrue(TestPhone.waitFor(() -> (ALICE + ": See you tomorrow").equals(sentSms())));
        // A message that has been sent is removed from the schedule table.
        assertTrue(TestPhone.waitFor(() -> ScheduledMessage.count(ScheduledMessage.class) == 0));
    }

    @Test
    public void snoozeTurnsNotificationsOffUntilTheWakeJobRuns() throws Exception {
        Messager messager = start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        // Starts from choice 1, because choice 0 cancels.
        for (int i = 1; i <= SNOOZES.length; i++) {
            snooze(messager, i);
            assertFalse(Preferences.sInstance.getNotificationsEnabled());
            // The wake job always has id 0, so scheduling another snooze with that id replaces the
            // pending one.
            JobInfo wake = jobs().getPendingJob(0);
            assertEquals(SNOOZES[i - 1], wake.getMinLatencyMillis());
            // The extras name the job type through the enum's ordinal.
            assertEquals(MaterialJobScheduler.Job.JOB_TYPE_WAKE_NOTIFICATIONS.ordinal(), wake.getExtras().getInt(MaterialJobScheduler.JOB_TYPE));
        }
        // Running the wake job turns notifications back on.
        runJob(jobs().getPendingJob(0));
        assertTrue(Preferences.sInstance.getNotificationsEnabled());
    }

    @Test
    public void blacklistedNumbersSendNothingThrough() throws Exception {
        // The number from its thread's menu; the blacklist screen lists it.
        Messager messager = openThread(ALICE);
        overflow(messager, R.id.thread_menu_blacklist);
        back(messager);
        overflow(messager, R.id.action_blacklist_id);
        AlertDialog screen = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(1, screen.getListView().getAdapter().getCount());
        // Only the final digits are checked, so how the number's prefix is shown does not matter.
        assertTrue(screen.getListView().getAdapter().getItem(0).toString().endsWith("5551230001"));
        // The title carries the number of blocked entries.
        assertTrue(shadowOf(screen).getTitle().toString().contains("(1)"));

        TestPhone.deliverSms(ALICE, "Buy now");
        // The phone's own number, the one the kept MMS is addressed to.
        shadowOf(TestPhone.app().getSystemService(TelephonyManager.class)).setLine1Number("+15550000001");
        Preferences.sInstance.setForceLegacyMms(true);  // the app's own MMS path, over the MMS network
        MmscServer mmsc = new MmscServer(TestPhone.app()).start();
        try {
            // keepMessage returns the location that the notification below points the app to.
            String location = mmsc.keepMessage(ALICE, Collections.singletonList("+15550000001"), "A picture", null, null);
            // Delivers the MMS notification as a WAP push, the way the system hands it to the
            // receiver.
            new MainMmsReceiver().onReceive(TestPhone.app(), new Intent(Telephony.Sms.Intents.WAP_PUSH_DELIVER_ACTION)
                    .setType("application/vnd.wap.mms-message").putExtra("data", mmsc.makeNotificationInd(location)));
            // startServices() always returns true; it sits in the condition so that each poll
            // starts any service the receiver asked for, until the MMSC has seen one fetch.
            assertTrue(TestPhone.waitFor(() -> startServices() && mmsc.getFetched().size() == 1));
            TestPhone.idle();
        } finally {
            // The server is stopped in finally, so a failed wait does not leave it running.
            mmsc.stop();
        }
        // Even though both messages were received and fetched, neither is stored and neither
        // raises a notification.
        assertEquals(0, rows("content://sms/inbox"));
        assertEquals(0, rows("content://mms/inbox"));
        assertTrue(shadowOf(MaterialMessagingApp.getNotificationManager()).getAllNotifications().isEmpty());
    }

    @Test
    @Config(application = SensorPhone.class)
    public void fingerprintLockHidesTheListUntilAFingerTouches() throws Exception {
        // Waits until the app's fingerprint singleton sees the sensor before the lock can be
        // turned on.
        assertTrue(TestPhone.waitFor(() -> FingerprintManager.sInstance.isFingerprintSystemAvailable()));
        Messager messager = start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        overflow(messager, R.id.action_fingerprint_prompt_id);
        assertTrue(Preferences.sInstance.isFingerprintEnabled());

        mController.pause().stop().restart().start().resume();  // the user comes back to the app
        TestPhone.idle();
        // After coming back, the main pager stays hidden until a finger is accepted.
        assertEquals(View.GONE, messager.mMainViewPager.getVisibility());
        ShadowFingerprintManager sensor = Shadow.extract(messager.getSystemService(android.hardware.fingerprint.FingerprintManager.class));
        // The shadow reports a successful scan to the app's authentication callback.
        sensor.authenticationSucceeds();
        TestPhone.idle();
        assertEquals(View.VISIBLE, messager.mMainViewPager.getVisibility());
    }

    // --- rules ---

    @Test
    public void rulesOfSchedulingSnoozingAndTheBlacklist() throws Exception {
        // With the default application there is no sensor, which makes the fingerprint item absent
        // below.
        assertTrue(TestPhone.waitFor(() -> !FingerprintManager.sInstance.isFingerprintSystemAvailable()));
        Messager messager = openThread(ALICE);
        overflow(messager, R.id.thread_menu_blacklist);
        // Delivered while the number is blocked; the inbox count of 1 below shows it was not
        // stored.
        TestPhone.deliverSms(ALICE, "Blocked");

        // A time already past is refused: nothing saved or scheduled, the text stays.
        schedule(messager, "Too late", -1);
        assertEquals("That time has already passed", ShadowToast.getTextOfLatestToast());
        assertEquals(0, ScheduledMessage.count(ScheduledMessage.class));
        assertTrue(jobs().getAllPendingJobs().isEmpty());
        // A refused schedule keeps the typed text in the editor.
        assertEquals("Too late", ((EditText) messager.findViewById(R.id.messageEditor)).getText().toString());

        // Without a sensor there is no lock to turn on.
        back(messager);
        assertTrue(messager.mToolbar.getMenu().findItem(R.id.action_snooze_notifications_id).isVisible());
        // findItem returns null: the item is not in the menu at all, not merely hidden.
        assertNull(messager.mToolbar.getMenu().findItem(R.id.action_fingerprint_prompt_id));

        // "Cancel" turns notifications on at once and drops the wake job.
        snooze(messager, 1);
        // Choice 0 is Cancel.
        snooze(messager, 0);
        assertTrue(Preferences.sInstance.getNotificationsEnabled());
        // The wake job with id 0 is gone.
        assertNull(jobs().getPendingJob(0));

        // A number taken off the blacklist (tapped on its screen) gets through again.
        overflow(messager, R.id.action_blacklist_id);
        // Tapping the only entry removes it from the blacklist.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
        assertTrue(BlacklistUtils.getBlacklist().isEmpty());
        TestPhone.deliverSms(ALICE, "Let in");
        // Only "Let in" is stored; the earlier "Blocked" message is not.
        assertEquals(1, rows("content://sms/inbox"));
        assertTrue(TestPhone.waitFor(() -> !shadowOf(MaterialMessagingApp.getNotificationManager()).getAllNotifications().isEmpty()));
    }

    // --- the user ---

    private Messager start(Intent intent) {
        // setup() runs the whole start-up lifecycle; the controller is kept for tearDown.
        mController = Robolectric.buildActivity(Messager.class, intent).setup();
        TestPhone.idle();
        return mController.get();
    }

    private Messager openThread(String number) throws Exception {
        // An old sent message, stamped 1000 ms after the epoch, creates the thread. Its id is
        // passed as an int extra so the activity opens straight into it.
        long threadId = TestPhone.holdsSms(number, "Earlier", Telephony.Sms.MESSAGE_TYPE_SENT, 1, 1000);
        Messager messager = start(new Intent(TestPhone.app(), Messager.class).putExtra(NotificationManager.THREAD_TO_OPEN, (int) threadId));
        // Waits until the thread has loaded its one contact, not only its id.
        assertTrue(TestPhone.waitFor(() -> messager.mThreadFragment != null && messager.mThreadFragment.mThread.id == threadId
                && messager.mThreadFragment.mThread.contacts.size() == 1));
        return messager;
    }

    /** Long-presses send with the text, keeps the time shown and picks the day `days` from today. */
    private static void schedule(Messager messager, String text, int days) {
        ((EditText) messager.findViewById(R.id.messageEditor)).setText(text);
        // A long press on send opens the scheduling pickers instead of sending.
        messager.findViewById(R.id.threadSendMessage).performLongClick();
        TestPhone.idle();
        // Child 1 of the time picker's view must be its "Send" button; the time shown is kept.
        ViewGroup time = picker(messager, TimePickerDialog.class);
        assertEquals("Send", ((TextView) time.getChildAt(1)).getText().toString());
        time.getChildAt(1).performClick();
        TestPhone.idle();
        ViewGroup date = picker(messager, DatePickerDialog.class);
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, days);
        ((DatePicker) date.getChildAt(0)).updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        date.getChildAt(1).performClick();
        TestPhone.idle();
    }

    private static ViewGroup picker(Messager messager, Class<?> dialog) {
        // The pickers are framework DialogFragments, so they are found through
        // getFragmentManager(), tagged with the full class name.
        return (ViewGroup) ((DialogFragment) messager.getFragmentManager().findFragmentByTag(dialog.getName())).getView();
    }

    private static void back(Messager messager) {
        messager.onBackPressed();
        TestPhone.idle();
    }

    private static void overflow(Messager messager, int item) {
        assertTrue(messager.mToolbar.getMenu().performIdentifierAction(item, 0));
        TestPhone.idle();
    }

    private static void snooze(Messager messager, int choice) {
        overflow(messager, R.id.action_snooze_notifications_id);
        // Picks popup entry `choice` directly.
        messager.messageContextPopup.performItemClick(choice);
        TestPhone.idle();
    }

    // --- the phone ---

    private static JobScheduler jobs() {
        return MaterialMessagingApp.getJobScheduler();
    }

    /** The phone's job scheduler starts the app's job service with the job's extras. */
    private static void runJob(JobInfo job) {
        MaterialJobScheduler service = Robolectric.buildService(MaterialJobScheduler.class).create().get();
        // Returning false tells the scheduler that no work continues after onStartJob returns, so
        // all of the job's work must finish within the call and the idle that follows.
        assertFalse("the job is finished when it returns", service.onStartJob(new JobParameters(null, null, job.getId(), job.getExtras(), null, null, 0, false, false, false, null, null, null)));
        TestPhone.idle();
    }

    /** The phone starts the services the app asked for. */
    private static boolean startServices() {
        // Drains the queue of started services and runs each one's start command.
        for (Intent started; (started = shadowOf(TestPhone.app()).getNextStartedService()) != null; ) {
            Robolectric.buildService(MmsPushService.class, started).create().startCommand(0, 1);
        }
        return true;
    }

    private static String sentSms() {
        ShadowSmsManager.TextSmsParams text = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        // null when nothing has been sent.
        return text == null ? null : text.getDestinationAddress() + ": " + text.getText();
    }

    private static int rows(String uri) {
        try (Cursor c = TestPhone.app().getContentResolver().query(Uri.parse(uri), new String[]{"_id"}, null, null, null)) {
            // A null cursor is counted as zero rows.
            return c == null ? 0 : c.getCount();
        }
    }
}
