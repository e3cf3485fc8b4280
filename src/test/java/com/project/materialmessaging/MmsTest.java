package com.project.materialmessaging;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.Telephony;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import com.google.android.mms.pdu_alt.PduHeaders;
import com.project.materialmessaging.caches.ConversationsCache;
import com.project.materialmessaging.caches.ThreadCache;
import com.project.materialmessaging.fragments.ThreadFragment;
import com.project.materialmessaging.managers.MessageManager;
import com.project.materialmessaging.managers.NotificationManager;
import com.project.materialmessaging.mmsc.MmscServer;
import com.project.materialmessaging.mms.MmsPush;
import com.project.materialmessaging.phone.PhoneMmsService;
import com.project.materialmessaging.phone.PhoneMobileData;
import com.project.materialmessaging.phone.SmsMmsProvider;
import com.project.materialmessaging.receivers.MainMmsReceiver;
import com.project.materialmessaging.utils.Preferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Sending and receiving MMS on both paths (the phone's MMS service, the app's own over the MMS
 * network) against the MMSC stand-in, through the thread screen's send and the WAP-push broadcast.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PhoneMmsService.class, PhoneMobileData.class})
public class MmsTest {
    private static final String ME = "+15550000001";
    private static final String ALICE = "+15551230001";
    private static final String BOB = "+15551230002";

    private Application mApp;
    private MmscServer mMmsc;
    // Set by sendFromThreadScreen; when present, tearDown takes it through the rest of its
    // lifecycle.
    private ActivityController<Messager> mController;
    /** The picture as the app attached it (it may re-encode the picked one). */
    private byte[] mAttached;

    @Before
    public void setUp() throws IOException {
        mApp = RuntimeEnvironment.getApplication();
        TestPhone.grantAll();
        shadowOf(mApp.getSystemService(TelephonyManager.class)).setLine1Number(ME);
        // A new server for each test, so its received, fetched and report lists start empty; it is
        // stopped in tearDown.
        mMmsc = new MmscServer(mApp).start();
        // A fresh process: no attachment and nothing cached from an earlier test's provider.
        MessageManager.sInstance.clear();
        ThreadCache.sInstance.clear();
        ConversationsCache.sInstance.clear();
    }

    @After
    public void tearDown() {
        if (mController != null) mController.pause().stop().destroy();
        mMmsc.stop();
    }

    // --- send from the thread screen ---

    @Test
    public void sendPictureWithTextThroughThePhonesMmsService() throws Exception {
        // png(300, 260) holds 260 rows of 1 + 900 bytes, 234,260 raw bytes of random data that
        // deflate cannot shrink, which puts the file over the size noted here.
        byte[] picture = png(300, 260);  // over 200 KiB: the phone's MMS service takes it
        int threadId = sendFromThreadScreen("A picture", picture, ALICE);

        // The server keeps every message sent to it, and the first one is this send.
        MmscServer.Received got = awaitReceived(1).get(0);
        assertEquals(Collections.singletonList(ALICE), got.recipients);
        assertTrue(got.smil, got.smil.contains("<smil") && got.smil.contains("<img") && got.smil.contains("<text"));
        assertEquals("A picture", got.text);
        assertEquals("image/png", got.pictureType);
        assertArrayEquals(mAttached, got.picture);
        // The row has to reach the sent box, with none left behind in the outbox.
        await(() -> count(Telephony.Mms.MESSAGE_BOX_SENT, threadId) == 1);
        assertEquals(0, count(Telephony.Mms.MESSAGE_BOX_OUTBOX, threadId));
    }

    @Test
    public void sendTextToTwoNumbersOverTheMmsNetwork() throws Exception {
        int threadId = sendFromThreadScreen("Hello both", null, ALICE, BOB);

        MmscServer.Received got = awaitReceived(1).get(0);
        // Recipients are compared as sets, so their order in the message does not matter.
        assertEquals(new HashSet<>(Arrays.asList(ALICE, BOB)), new HashSet<>(got.recipients));
        assertEquals("Hello both", got.text);
        assertTrue(got.smil, got.smil.contains("<text"));
        await(() -> count(Telephony.Mms.MESSAGE_BOX_SENT, threadId) == 1);
    }

    @Test
    public void refusedSendIsFailedWithNotification() throws Exception {
        // The server now refuses anything over 100 KiB, which the picture below exceeds.
        mMmsc.setMaxMessageSize(100 * 1024);
        // Refused on the phone's path, then again on the app's own path it falls back to.
        int threadId = sendFromThreadScreen("Too big", png(300, 260), ALICE);

        await(() -> count(Telephony.Mms.MESSAGE_BOX_FAILED, threadId) == 1);
        // At least two attempts reached the server, one on each path.
        assertTrue(mMmsc.getReceived().size() >= 2);
        // The failure notification is expected under the thread id plus 5000, for example 5003 for
        // thread 3.
        await(() -> notification(threadId + 5000) != null);
    }

    // --- receive from the WAP push ---

    @Test
    public void receiveThroughThePhonesMmsService() throws Exception {
        // keepMessage returns the location the notification will point at; the message is
        // addressed to ME and carries a 20x20 picture.
        String location = mMmsc.keepMessage(ALICE, Collections.singletonList(ME), "Hi there", png(20, 20), "image/png");

        deliverWapPush(location);
        await(() -> count(Telephony.Mms.MESSAGE_BOX_INBOX, -1) == 1);
        assertStoredAndNotified("Hi there", true);
        // The location has been fetched exactly once so far.
        assertEquals(Collections.singletonList(location), mMmsc.getFetched());

        deliverWapPush(location);  // the same message again is stored once
        await(() -> mMmsc.getFetched().size() == 2);
        // Gives a duplicate insert two seconds of looper time to appear before the check that
        // there is still one row.
        idle(2000);
        assertEquals(1, count(Telephony.Mms.MESSAGE_BOX_INBOX, -1));
    }

    @Test
    public void receiveOverTheMmsNetwork() throws Exception {
        // Forces the app's own MMS network path instead of the phone's service.
        Preferences.sInstance.setForceLegacyMms(true);
        String location = mMmsc.keepMessage(ALICE, Collections.singletonList(ME), "Own path", null, null);

        deliverWapPush(location);
        await(() -> count(Telephony.Mms.MESSAGE_BOX_INBOX, -1) == 1);
        assertStoredAndNotified("Own path", false);
        // Deferred, then retrieved, then acknowledged, as the code answers.
        await(() -> mMmsc.getReports().size() == 3);
        assertEquals(PduHeaders.STATUS_DEFERRED, mMmsc.getReports().get(0).status);
        assertEquals(PduHeaders.STATUS_RETRIEVED, mMmsc.getReports().get(1).status);
        assertEquals(PduHeaders.MESSAGE_TYPE_ACKNOWLEDGE_IND, mMmsc.getReports().get(2).messageType);
        // The pending push records are removed once the message has been handled.
        await(() -> MmsPush.listAll(MmsPush.class).isEmpty());
    }

    @Test
    public void messageTheStoreCannotTakeIsDownloadedAgain() throws Exception {
        // Registers FullOnce under the "mms" authority, replacing the message store for this test.
        Robolectric.setupContentProvider(FullOnce.class, "mms");
        String location = mMmsc.keepMessage(ALICE, Collections.singletonList(ME), "Stored later", null, null);

        deliverWapPush(location);
        await(() -> count(Telephony.Mms.MESSAGE_BOX_INBOX, -1) == 1);
        // The first inbox insert was refused, so the one row now present came from a second
        // attempt.
        assertTrue(FullOnce.refused);
        assertStoredAndNotified("Stored later", false);
    }

    @Test
    public void pendingPushIsTakenUpWhenTheAppStarts() throws Exception {
        String location = mMmsc.keepMessage(BOB, Collections.singletonList(ME), "Left from before", null, null);
        // A push saved as if left from an earlier run, before any service has been started.
        MmsPush push = new MmsPush();
        push.init(mApp, mMmsc.makeNotificationInd(location));
        push.save();
        assertEquals(1, MmsPush.listAll(MmsPush.class).size());

        MmsPushService.start(mApp);  // as MaterialMessagingApp.onCreate does
        await(() -> count(Telephony.Mms.MESSAGE_BOX_INBOX, -1) == 1);
        assertStoredAndNotified("Left from before", false);
    }

    // --- helpers: the user and the phone ---

    /** The phone's message store, full the first time a message comes into the inbox. */
    public static class FullOnce extends SmsMmsProvider {
        /**
         * Static, because Robolectric builds the provider instance and the test reads the flag
         * after delivery.
         */
        static boolean refused;

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Only the first insert into the MMS inbox returns null; every other insert, including
            // later inbox inserts, goes to SmsMmsProvider.
            if (!refused && Telephony.Mms.Inbox.CONTENT_URI.equals(uri)) {
                refused = true;
                return null;
            }
            return super.insert(uri, values);
        }
    }

    /** Opens the thread of the numbers, types the text, attaches the picture and presses send. */
    private int sendFromThreadScreen(String text, byte[] picture, String... numbers) throws Exception {
        // One thread for all the numbers together; the id is narrowed to int for THREAD_TO_OPEN.
        int threadId = (int) Telephony.Threads.getOrCreateThreadId(mApp, new HashSet<>(Arrays.asList(numbers)));
        Intent open = new Intent(mApp, Messager.class).putExtra(NotificationManager.THREAD_TO_OPEN, threadId);
        mController = Robolectric.buildActivity(Messager.class, open).setup();
        final Messager messager = mController.get();
        // Waits until the fragment holds this thread with one contact per number, so the send goes
        // to all of them.
        await(() -> messager.mThreadFragment != null && messager.mThreadFragment.mThread.id == threadId
                && messager.mThreadFragment.mThread.contacts.size() == numbers.length);
        ThreadFragment thread = messager.mThreadFragment;
        ((EditText) messager.findViewById(R.id.messageEditor)).setText(text);
        if (picture != null) {
            // The picture is written to a file and handed to the fragment as the result of an
            // IMAGE pick, in the shape a gallery returns it.
            File file = new File(mApp.getExternalCacheDir(), "picked.png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(picture);
            }
            thread.onActivityResult(ThreadFragment.IMAGE, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
            // Attaching runs in the background; the send waits until bytes are present and
            // attaching has finished, or the message could go without the picture.
            await(() -> MessageManager.sInstance.mBytes.length > 0 && !MessageManager.sInstance.mIsAttaching);
            mAttached = MessageManager.sInstance.mBytes;
        }
        messager.findViewById(R.id.threadSendMessage).performClick();
        return threadId;
    }

    /** The phone hands the MMSC's notification to the default SMS app. */
    private void deliverWapPush(String location) throws Exception {
        Intent push = new Intent(Telephony.Sms.Intents.WAP_PUSH_DELIVER_ACTION)
                .setType("application/vnd.wap.mms-message")
                .putExtra("data", mMmsc.makeNotificationInd(location));
        // The receiver is called directly on the test thread instead of through a broadcast.
        new MainMmsReceiver().onReceive(mApp, push);
    }

    /** In the inbox with its text part, and notified with the text (and the picture). */
    private void assertStoredAndNotified(String text, boolean withPicture) throws Exception {
        long id;
        // Takes the first inbox row; every caller has already awaited exactly one.
        try (Cursor c = mApp.getContentResolver().query(Telephony.Mms.Inbox.CONTENT_URI, new String[]{"_id"}, null, null, null)) {
            assertTrue(c.moveToFirst());
            id = c.getLong(0);
        }
        await(() -> text.equals(textPart(id)));  // the parts follow the message row
        await(() -> {
            for (Notification n : shadowOf(MaterialMessagingApp.getNotificationManager()).getAllNotifications()) {
                // With a picture the text is expected in the summary line of the picture-style
                // notification, and without one in the plain text.
                CharSequence shown = n.extras.getCharSequence(withPicture ? Notification.EXTRA_SUMMARY_TEXT : Notification.EXTRA_TEXT);
                // Whether a picture is present must match withPicture, so a notification with the
                // right text but the wrong kind does not count.
                boolean picture = n.extras.getParcelable(Notification.EXTRA_PICTURE) != null;
                if (shown != null && shown.toString().contains(text) && picture == withPicture) return true;
            }
            return false;
        });
    }

    private String textPart(long mmsId) {
        try (Cursor parts = mApp.getContentResolver().query(Uri.parse("content://mms/" + mmsId + "/part"),
                new String[]{"text"}, "ct = ?", new String[]{"text/plain"}, null)) {
            // Null when the message has no text/plain part yet.
            return parts.moveToFirst() ? parts.getString(0) : null;
        }
    }

    // Diagnostic text for a timeout: each notification's title and text, the latest toast, and the
    // current attachment's size and type.
    private String shownTexts() {
        StringBuilder shown = new StringBuilder();
        for (Notification n : shadowOf(MaterialMessagingApp.getNotificationManager()).getAllNotifications()) {
            shown.append('[').append(n.extras.getCharSequence(Notification.EXTRA_TITLE)).append(": ")
                    .append(n.extras.getCharSequence(Notification.EXTRA_TEXT)).append(']');
        }
        return shown + "; toast: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast()
                + "; attachment: " + MessageManager.sInstance.mBytes.length + " " + MessageManager.sInstance.mMimeType;
    }

    private java.util.List<MmscServer.Received> awaitReceived(int n) throws Exception {
        await(() -> mMmsc.getReceived().size() >= n);
        return mMmsc.getReceived();
    }

    private Notification notification(int id) {
        return shadowOf(MaterialMessagingApp.getNotificationManager()).getNotification(id);
    }

    /** Messages of a box (of one thread, unless threadId is -1) in content://mms. */
    private int count(int box, int threadId) {
        // A threadId of -1 counts the box across all threads; otherwise thread_id is matched too,
        // with the arguments in the same order as the placeholders.
        String where = "msg_box = ?" + (threadId < 0 ? "" : " AND thread_id = ?");
        String[] args = threadId < 0 ? new String[]{String.valueOf(box)} : new String[]{String.valueOf(box), String.valueOf(threadId)};
        try (Cursor c = mApp.getContentResolver().query(Telephony.Mms.CONTENT_URI, new String[]{"_id"}, where, args, null)) {
            // A null cursor counts as zero.
            return c == null ? 0 : c.getCount();
        }
    }

    /** Runs the main looper (and its clock) until the condition holds, for up to 20 s. */
    private void await(Callable<Boolean> condition) throws Exception {
        // Wall-clock deadline; each round gives 100 ms of looper time and 50 ms of real sleep.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            // The message lists what was shown, to explain what the app did instead.
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out; notifications: " + shownTexts());
            idle(100);
        }
    }

    /** Lets time pass: the main looper runs, and the system starts the services asked for. */
    private static void idle(long millis) throws InterruptedException {
        // Moves the main looper's clock forward as well as running the work that falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        Intent started;
        // Each queued service start is run as a new MmsPushService, created and then given
        // startCommand, until no start is left.
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Robolectric.buildService(MmsPushService.class, started).create().startCommand(0, 1);
        }
        // Half the interval passes in real time so the server and background threads can make
        // progress.
        Thread.sleep(millis / 2);
    }

    /** A PNG of random pixels (which do not compress), w x h RGB. */
    private static byte[] png(int w, int h) throws IOException {
        // Seeded from the size, so equal sizes give equal bytes on every run.
        Random random = new Random(w * 31L + h);
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < h; y++) {
            // Each scanline starts with a zero filter byte, followed by three bytes per pixel.
            raw.write(0);
            byte[] row = new byte[w * 3];
            random.nextBytes(row);
            raw.write(row);
        }
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        // Closing the deflater finishes the zlib stream before its bytes are used.
        try (DeflaterOutputStream z = new DeflaterOutputStream(idat)) {
            z.write(raw.toByteArray());
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(out);
        // The PNG signature, followed by the IHDR, IDAT and IEND chunks in the order the format
        // requires.
        data.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        // Width and height are written as big-endian ints, followed by five format bytes.
        new DataOutputStream(ihdr).writeInt(w);
        new DataOutputStream(ihdr).writeInt(h);
        ihdr.write(new byte[]{8, 2, 0, 0, 0});
        chunk(data, "IHDR", ihdr.toByteArray());
        chunk(data, "IDAT", idat.toByteArray());
        chunk(data, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(DataOutputStream out, String type, byte[] body) throws IOException {
        CRC32 crc = new CRC32();
        // The CRC covers the type and body but not the length, as the PNG format defines.
        crc.update(type.getBytes("US-ASCII"));
        crc.update(body);
        out.writeInt(body.length);
        out.writeBytes(type);
        out.write(body);
        // getValue returns the 32-bit CRC in a long, and the cast keeps exactly those 32 bits.
        out.writeInt((int) crc.getValue());
    }
}
