/*
 * Drives the app the way the phone and the user would, and checks what they would see. Incoming
 * SMS arrive as raw PDUs built by pdu() and broadcast by deliver(). Notifications are posted
 * through NotificationManager.sInstance and read back from the notification shadow by id, and the
 * widget is driven through ShadowAppWidgetManager with the Widgets shadow recording list
 * refreshes. The caches, the recorded widget ids and the repeat executor are static state shared
 * between tests, so setUp clears them before each one. Most checks poll with await because the app
 * does its work on background executors.
 */
package com.project.materialmessaging;

import static android.provider.Telephony.Sms.MESSAGE_TYPE_INBOX;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.RemoteInput;
import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.project.materialmessaging.caches.ConversationsCache;
import com.project.materialmessaging.managers.ExecutorManager;
import com.project.materialmessaging.managers.NotificationManager;
import com.project.materialmessaging.phone.PhoneSmsService;
import com.project.materialmessaging.utils.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowSmsManager;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;

/** What the phone starts: a delivered SMS, the notification and its actions, the home-screen widget. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {IncomingTest.Widgets.class, PhoneSmsService.class})
public class IncomingTest {
    // Numbers in international form: pdu() drops the leading '+' and encodes the remaining eleven
    // digits, and threadOf() maps each number to its own thread.
    private static final String ALICE = "+15551230001";
    private static final String BOB = "+15551230002";
    private static final String CAROL = "+15551230003";
    private final Application app = TestPhone.app();

    /** The launcher's side of the widget: the lists told that their data changed. */
    @Implements(AppWidgetManager.class)
    public static class Widgets extends ShadowAppWidgetManager {
        /**
         * Static so it outlives any one manager instance and is cleared in setUp; the synchronized
         * wrapper lets the app add ids from whatever thread refreshes the widget while the test
         * reads them with contains().
         */
        static final List<Integer> changed = Collections.synchronizedList(new ArrayList<>());

        @Implementation
        protected void notifyAppWidgetViewDataChanged(int appWidgetId, int viewId) {
            // Only refreshes of the conversation list are recorded; other view ids are ignored,
            // and the same widget id is added again on each refresh.
            if (viewId == R.id.messages_list) changed.add(appWidgetId);
        }
    }

    @Before
    public void setUp() {
        TestPhone.grantAll();
        // The cache is a process-wide singleton; without clearing it, a conversation loaded in an
        // earlier test could be served instead of the one this test builds.
        ConversationsCache.sInstance.clear();
        Widgets.changed.clear();
        ExecutorManager.clearRepeatNotificationsExecutor();  // no repeat left from an earlier test
    }

    @Test
    public void receivedSmsIsStoredOnceNotifiedAndRefreshesTheWidget() throws Exception {
        TestPhone.holdsContact("Alice", ALICE);
        // The widget exists before anything is delivered, so the refresh caused by these messages
        // can show up in Widgets.changed.
        int widget = shadowOf(AppWidgetManager.getInstance(app)).createWidget(MmsWidgetProvider.class, R.layout.mms_widget_provider);

        deliver(pdu(ALICE, "Hello there", 0, 1, 1));
        // Two parts share reference 7, with total 2 and sequences 1 and 2; the inbox must hold one
        // joined body, not two rows.
        deliver(pdu(BOB, "First half, ", 7, 2, 1), pdu(BOB, "second half.", 7, 2, 2));
        // Storage happens off the test thread, so both rows are awaited before they are read.
        await(() -> inbox(ALICE).size() == 1 && inbox(BOB).size() == 1);
        assertEquals("Hello there", inbox(ALICE).get(0));
        assertEquals("First half, second half.", inbox(BOB).get(0));
        long alice = threadOf(ALICE);
        assertTrue(alice != threadOf(BOB));
        // Two threads now hold unread messages, so either ALICE's own notification or the combined
        // one posted under id -111 may be shown; either passes.
        await(() -> notification(alice) != null || notification(-111) != null);
        await(() -> Widgets.changed.contains(widget));

        deliver(pdu(ALICE, "Hello there", 0, 1, 1));  // the phone delivers it again
        // The executor must finish handling the repeated delivery before the count, or a second
        // row could appear after the assert.
        settle();
        assertEquals(1, inbox(ALICE).size());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)  // real pixels, to see the photo
    public void notificationShowsSenderTextPhotoAndActions() throws Exception {
        // A solid red 40x40 image, so any pixel of the decoded large icon is red only if the
        // contact photo was used.
        Bitmap photo = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.PNG, 100, png);
        ContentValues contact = new ContentValues();  // Alice, with her photo, in the address book
        contact.put("display_name", "Alice");
        contact.put("number", ALICE);
        contact.put("photo", png.toByteArray());
        TestPhone.holdsContact(contact);
        TestPhone.idle();

        Notification n = notify(ALICE, "Lunch?");
        assertEquals("Alice", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Lunch?", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Bitmap icon = ((android.graphics.drawable.BitmapDrawable) n.getLargeIcon().loadDrawable(app)).getBitmap();
        // The centre pixel is sampled so that scaling or rounding at the edges of the icon does
        // not matter.
        assertEquals(Color.RED, icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 2));
        assertNotNull(n.sound);
        assertTrue((n.defaults & Notification.DEFAULT_VIBRATE) != 0);
        assertEquals(Color.WHITE, n.ledARGB);
        assertEquals(Notification.PRIORITY_HIGH, n.priority);  // heads-up while the app is not open
        // Action order matters: index 0 is quick reply and index 1 marks read, and the other tests
        // send these actions by the same indices.
        assertEquals(app.getString(R.string.menu_quickReply), n.actions[0].title.toString());
        assertEquals(app.getString(R.string.read), n.actions[1].title.toString());
        // The wearable actions are separate from the phone actions; the second one carries the
        // RemoteInput whose result key the voice-reply test fills.
        Notification.Action voice = new Notification.WearableExtender(n).getActions().get(1);
        assertEquals("com.project.materialmessaging.VOICE_REPLY_KEY", voice.getRemoteInputs()[0].getResultKey());
    }

    @Test
    public void quickReplySendsAndCloses() throws Exception {
        // holdsSms returns the thread id, which the quick reply screen must end up showing.
        long thread = TestPhone.holdsSms(ALICE, "Call me", MESSAGE_TYPE_INBOX, 0, System.currentTimeMillis());
        // With this preference on, the quick reply window is expected to show over the lock
        // screen, checked through FLAG_SHOW_WHEN_LOCKED below.
        Preferences.sInstance.setAtopLockscreen(true);
        notify(ALICE, "Call me").actions[0].actionIntent.send();

        // Sending the action's PendingIntent only records the activity start; the test then builds
        // the activity from that recorded intent.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(QuickReply.class.getName(), started.getComponent().getClassName());
        ActivityController<QuickReply> controller = Robolectric.buildActivity(QuickReply.class, started).setup();
        QuickReply reply = controller.get();
        assertTrue((reply.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED) != 0);
        // Waits until the fragment shows this thread with its single contact, so the send below
        // goes to ALICE.
        await(() -> reply.mThreadFragment != null && reply.mThreadFragment.mThread.id == thread
                && reply.mThreadFragment.mThread.contacts.size() == 1);
        ((EditText) reply.findViewById(R.id.messageEditor)).setText("Sure");
        reply.findViewById(R.id.threadSendMessage).performClick();
        // sentSms formats address + ": " + text, so this matches one SMS to ALICE reading Sure.
        await(() -> (ALICE + ": Sure").equals(sentSms()));
        assertTrue(reply.isFinishing());
        // Takes the activity through the rest of its lifecycle so it does not stay alive into
        // later tests.
        controller.pause().stop().destroy();
    }

    @Test
    public void voiceReplyMarksReadAndSendsTheSpokenText() throws Exception {
        long thread = TestPhone.holdsSms(ALICE, "Where are you?", MESSAGE_TYPE_INBOX, 0, System.currentTimeMillis());
        Notification.Action voice = new Notification.WearableExtender(notify(ALICE, "Where are you?")).getActions().get(1);

        // A fill-in intent carrying the spoken text under the action's result key, as a wearable
        // returns it; send() merges it into the action's PendingIntent.
        Intent spoken = new Intent();
        Bundle results = new Bundle();
        results.putCharSequence(voice.getRemoteInputs()[0].getResultKey(), "On my way");
        RemoteInput.addResultsToIntent(voice.getRemoteInputs(), spoken, results);
        voice.actionIntent.send(app, 0, spoken);
        // Both effects must be seen together: the reply sent as an SMS and the thread's unread
        // count dropping to zero.
        await(() -> (ALICE + ": On my way").equals(sentSms()) && unread(thread) == 0);
    }

    @Test
    public void readActionAndWidgetButtonMarkRead() throws Exception {
        // BOB's message stays unread as a control: marking ALICE's thread read must leave it, and
        // the badge, at one.
        long bob = TestPhone.holdsSms(BOB, "Two", MESSAGE_TYPE_INBOX, 0, System.currentTimeMillis());
        long alice = TestPhone.holdsSms(ALICE, "One", MESSAGE_TYPE_INBOX, 0, System.currentTimeMillis());

        notify(ALICE, "One").actions[1].actionIntent.send();
        // badge() reads the last badge broadcast, so after ALICE's thread is read only BOB's
        // single unread message is left in the count.
        await(() -> unread(alice) == 0 && notification(alice) == null && badge() == 1);
        assertEquals(1, unread(bob));

        AppWidgetManager widgets = AppWidgetManager.getInstance(app);
        int widget = shadowOf(widgets).createWidget(MmsWidgetProvider.class, R.layout.mms_widget_provider);
        // The widget's mark-read button must clear BOB's message as well, taking the badge to
        // zero.
        shadowOf(widgets).getViewFor(widget).findViewById(R.id.mark_read).performClick();
        await(() -> unread(bob) == 0 && badge() == 0);
    }

    @Test
    public void widgetListsConversationsAndOpensTheApp() throws Exception {
        TestPhone.holdsContact("Alice", ALICE);
        long thread = TestPhone.holdsSms(ALICE, "See you at six", MESSAGE_TYPE_INBOX, 0, System.currentTimeMillis());
        AppWidgetManager widgets = AppWidgetManager.getInstance(app);
        View widget = shadowOf(widgets).getViewFor(shadowOf(widgets).createWidget(MmsWidgetProvider.class, R.layout.mms_widget_provider));

        // The launcher binds the widget's service and shows the factory's rows in the widget's list.
        RemoteViewsService.RemoteViewsFactory rows = Robolectric.buildService(MmsWidgetService.class).create().get()
                .onGetViewFactory(new Intent(app, MmsWidgetService.class));
        // onCreate and then onDataSetChanged, in the order a launcher calls them; getCount is only
        // meaningful once the data set is loaded.
        rows.onCreate();
        rows.onDataSetChanged();
        assertEquals(1, rows.getCount());
        RemoteViews item = rows.getViewAt(0);
        // Marks the row as a list item, so the fill-in intent set on it is combined with the
        // list's PendingIntent template when the item is clicked.
        item.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
        // The applied row goes into a FrameLayout cell, which the adapter below returns for every
        // position.
        FrameLayout cell = new FrameLayout(app);
        View row = item.apply(app, cell);
        cell.addView(row);
        ListView list = widget.findViewById(R.id.messages_list);
        // A one-item adapter whose only entry is the thread id; its view is always the prepared
        // cell.
        list.setAdapter(new ArrayAdapter<Object>(app, 0, new Object[]{thread}) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                return cell;
            }
        });
        // ListView creates its child views only when laid out, so it is measured and laid out at
        // 480x480 before getChildAt(0) is used.
        int size = View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY);
        list.measure(size, size);
        list.layout(0, 0, 480, 480);
        assertEquals("Alice", ((TextView) row.findViewById(R.id.widget_item_name)).getText().toString());
        assertEquals("See you at six", ((TextView) row.findViewById(R.id.widget_item_snippet)).getText().toString());
        // Only a non-empty date is checked, since its text follows from the current time at which
        // the message was stored.
        assertFalse(((TextView) row.findViewById(R.id.widget_item_date)).getText().toString().isEmpty());

        // The click goes through the list's template plus the row's fill-in, and the started
        // intent must carry the thread id under THREAD_TO_OPEN.
        list.performItemClick(list.getChildAt(0), 0, rows.getItemId(0));
        assertEquals(thread, shadowOf(app).getNextStartedActivity().getIntExtra(NotificationManager.THREAD_TO_OPEN, -1));
        widget.findViewById(R.id.widget_header).performClick();
        Intent header = shadowOf(app).getNextStartedActivity();
        assertEquals(Messager.class.getName(), header.getComponent().getClassName());
        // The header opens the app with no action, unlike the compose button, which starts
        // ACTION_SEND.
        assertNull(header.getAction());
        widget.findViewById(R.id.widget_compose).performClick();
        assertEquals(Intent.ACTION_SEND, shadowOf(app).getNextStartedActivity().getAction());
    }

    // --- the rules they rest on ---

    @Test
    public void settingsShapeTheNotification() throws Exception {
        // The thread id is narrowed to int to match the int THREAD_TO_OPEN extra read below with
        // getIntExtra.
        int thread = (int) TestPhone.holdsSms(ALICE, "x", MESSAGE_TYPE_INBOX, 0, 1);
        // Two suppressions in turn, first notifications off for the whole app, then on for the app
        // but off for this thread; one check after idling covers both.
        Preferences.sInstance.setNotificationsEnabled(false);
        NotificationManager.sInstance.sendMessageNotification(thread, senders(ALICE), "Off globally", null);
        Preferences.sInstance.setNotificationsEnabled(true);
        Preferences.sInstance.setThreadsNotificaitionsEnabled(thread, false);
        NotificationManager.sInstance.sendMessageNotification(thread, senders(ALICE), "Off for the thread", null);
        TestPhone.idle();
        assertNull(notification(thread));

        Preferences.sInstance.setThreadsNotificaitionsEnabled(thread, true);
        // Each setting below maps to a field of the next notification: privacy hides the text and
        // ticker, sound and vibration are off, and the automatic popup starts QuickReply.
        Preferences.sInstance.setPrivacyMode(true);
        Preferences.sInstance.setNotificationsSoundEnabled(false);
        Preferences.sInstance.setThreadsNotificationVibrationEnabled(thread, false);
        Preferences.sInstance.setAutoQuickReplyPopup(true);
        Notification n = notify(ALICE, "Secret");
        // The popup's start is recorded while notify() runs, so it is the next started activity.
        Intent popup = shadowOf(app).getNextStartedActivity();
        assertEquals(QuickReply.class.getName(), popup.getComponent().getClassName());
        assertEquals(thread, popup.getIntExtra(NotificationManager.THREAD_TO_OPEN, -1));
        assertNull(n.extras.getCharSequence(Notification.EXTRA_TEXT));
        assertFalse(String.valueOf(n.tickerText).contains("Secret"));
        assertNull(n.sound);
        assertNull(n.vibrate);
        // Vibration can come from an explicit pattern or from the DEFAULT_VIBRATE flag, so both
        // are checked.
        assertEquals(0, n.defaults & Notification.DEFAULT_VIBRATE);
    }

    @Test
    public void repeatsOnlyWhileUnread() throws Exception {
        Preferences.sInstance.setRepeatNotifications(true);
        long alice = TestPhone.holdsSms(ALICE, "A", MESSAGE_TYPE_INBOX, 0, 1);
        notify(ALICE, "A");
        // Everything is cancelled so that only the repeat can bring ALICE's notification back.
        MaterialMessagingApp.getNotificationManager().cancelAll();
        runRepeats(ExecutorManager.mRepeatNotifications);  // a minute later
        await(() -> notification(alice) != null);

        ContentValues read = new ContentValues();
        read.put("read", 1);
        // No selection is given, so every stored SMS becomes read and the repeat has nothing left
        // to report.
        app.getContentResolver().update(Uri.parse("content://sms"), read, null, null);
        MaterialMessagingApp.getNotificationManager().cancelAll();
        runRepeats(ExecutorManager.mRepeatNotifications);
        // Absence cannot be awaited, so pending work is run first and only then checked.
        TestPhone.idle();
        assertNull(notification(alice));
    }

    @Test
    public void severalThreadsGiveOneSummaryThatRepeatsAlone() throws Exception {
        Preferences.sInstance.setRepeatNotifications(true);
        long alice = TestPhone.holdsSms(ALICE, "A", MESSAGE_TYPE_INBOX, 0, 1);
        long bob = TestPhone.holdsSms(BOB, "B", MESSAGE_TYPE_INBOX, 0, 2);
        notify(ALICE, "A");
        // Kept before BOB's notification because the field may afterwards hold a different pool;
        // both pools are run below so ALICE's repeat is not skipped.
        ScheduledExecutorService alicesRepeat = ExecutorManager.mRepeatNotifications;
        NotificationManager.sInstance.sendMessageNotification(bob, senders(BOB), "B", null);
        // With two unread threads, the per-thread notifications give way to one notification under
        // id -111.
        await(() -> notification(-111) != null);
        assertNull(notification(alice));

        Notification summary = notification(-111);
        runRepeats(alicesRepeat, ExecutorManager.mRepeatNotifications);  // a minute later
        // A different Notification object under -111 shows that a repeat posted the summary again.
        await(() -> notification(-111) != summary);
        TestPhone.idle();
        // The repeat re-posts only the summary, and the per-thread notifications stay gone.
        assertNull(notification(alice));
        assertNull(notification(bob));

        // A message in a third thread, while the summary shows, is told by the summary too.
        long carol = TestPhone.holdsSms(CAROL, "C", MESSAGE_TYPE_INBOX, 0, 3);
        // Captured before CAROL's notification, so the await below can see the summary being
        // replaced.
        Notification repeated = notification(-111);
        NotificationManager.sInstance.sendMessageNotification(carol, senders(CAROL), "C", null);
        await(() -> notification(-111) != repeated);
        TestPhone.idle();
        // CAROL's thread gets no notification of its own.
        assertNull(notification(carol));
    }

    // --- the phone and its user ---

    /** An SMS-DELIVER TPDU (no SMSC, UCS-2), with a concatenation header when total > 1. */
    private static byte[] pdu(String from, String text, int ref, int total, int seq) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        // The address is the number without its '+', and an odd digit count is padded with F:
        // 15551230001 (eleven digits) becomes 15551230001F.
        String digits = from.substring(1), d = digits.length() % 2 == 1 ? digits + "F" : digits;
        o.write(0);
        o.write(total > 1 ? 0x44 : 0x04);
        // The address length counts digits, here 11, not the six bytes written after it.
        o.write(digits.length());
        o.write(0x91);
        // Each pair of digits is written with its two digits swapped: 15 55 12 30 00 1F give the
        // bytes 0x51 0x55 0x21 0x03 0x00 0xF1.
        for (int i = 0; i < d.length(); i += 2) o.write(Integer.parseInt("" + d.charAt(i + 1) + d.charAt(i), 16));
        o.write(0);
        o.write(0x08);
        o.write(new byte[]{0x62, 0x21, 0x71, (byte) 0x91, 0x04, 0, 0}, 0, 7);
        // The six-byte concatenation header carries ref, total and seq, by which the receiving
        // side joins parts with the same ref in seq order.
        byte[] udh = total > 1 ? new byte[]{5, 0, 3, (byte) ref, (byte) total, (byte) seq} : new byte[0];
        // UTF-16BE gives two bytes per character, so "Hello there" is 22 bytes of user data.
        byte[] ud = text.getBytes(StandardCharsets.UTF_16BE);
        // One length byte covers header plus text, for example 6 + 24 = 30 for "First half, ";
        // write() keeps only the low eight bits, so the texts used here stay short enough to fit.
        o.write(udh.length + ud.length);
        o.write(udh, 0, udh.length);
        o.write(ud, 0, ud.length);
        return o.toByteArray();
    }

    private void deliver(byte[]... pdus) {
        // Sent as the SMS_DELIVER broadcast that reaches the default SMS app, with the PDUs in the
        // "pdus" extra and the 3GPP format named.
        app.sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_DELIVER_ACTION)
                .putExtra("pdus", (Object[]) pdus.clone()).putExtra("format", "3gpp"));
        TestPhone.idle();
    }

    /** Waits until the app's executor has done all it was given. */
    private static void settle() throws Exception {
        // The cast requires the app's executor to be a ThreadPoolExecutor; otherwise it throws
        // ClassCastException.
        await(() -> ((ThreadPoolExecutor) ExecutorManager.mExecutor).getActiveCount() == 0);
    }

    private List<String> inbox(String address) {
        List<String> bodies = new ArrayList<>();
        // Rows must match both the address and that address's thread, so a message filed under
        // another thread is not returned.
        try (Cursor c = app.getContentResolver().query(Telephony.Sms.Inbox.CONTENT_URI, new String[]{"body"},
                "address = ? AND thread_id = ?", new String[]{address, String.valueOf(threadOf(address))}, null)) {
            while (c.moveToNext()) bodies.add(c.getString(0));
        }
        return bodies;
    }

    private long threadOf(String address) {
        // Returns the address's existing thread or creates one, so it can be called before any
        // message is stored.
        return Telephony.Threads.getOrCreateThreadId(app, address);
    }

    private int unread(long thread) {
        try (Cursor c = app.getContentResolver().query(Uri.parse("content://sms"), new String[]{"_id"},
                "thread_id = ? AND read = 0", new String[]{String.valueOf(thread)}, null)) {
            return c.getCount();
        }
    }

    /** The app's icon badge, as last broadcast to the launcher. */
    private int badge() {
        int count = -1;
        // Every recorded broadcast is scanned and the last badge update wins; -1 means none was
        // sent or it lacked the count extra.
        for (Intent i : shadowOf(app).getBroadcastIntents().toArray(new Intent[0])) {
            if (i != null && "android.intent.action.BADGE_COUNT_UPDATE".equals(i.getAction())) count = i.getIntExtra("badge_count", -1);
        }
        return count;
    }

    private Notification notify(String from, String text) throws Exception {
        long thread = threadOf(from);
        NotificationManager.sInstance.sendMessageNotification(thread, senders(from), text, null);
        // Posting can happen off the test thread, so the shadow is polled until a notification
        // exists under the thread id.
        await(() -> notification(thread) != null);
        return notification(thread);
    }

    private static HashSet<String> senders(String number) {
        return new HashSet<>(Collections.singletonList(number));
    }

    private static Notification notification(long id) {
        // Notification ids are thread ids narrowed to int, the same way they are looked up
        // throughout these tests.
        return shadowOf(MaterialMessagingApp.getNotificationManager()).getNotification((int) id);
    }

    /** Lets the minute of the repeat pass: runs the repeats waiting in the pools now. */
    private static void runRepeats(ScheduledExecutorService... pools) {
        for (ScheduledExecutorService pool : pools) {
            // The queue is copied first, so a task that schedules itself again while running is
            // not run twice in one pass; the cast requires a ScheduledThreadPoolExecutor.
            for (Runnable task : ((ScheduledThreadPoolExecutor) pool).getQueue().toArray(new Runnable[0])) task.run();
        }
    }

    private static String sentSms() {
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        ShadowSmsManager.TextSmsParams one = sms.getLastSentTextMessageParams();
        ShadowSmsManager.TextMultipartParams parts = sms.getLastSentMultipartTextMessageParams();
        // A single-part send takes precedence; otherwise the parts of a multipart send are joined,
        // giving for example ALICE + ": Sure", and null if nothing was sent.
        return one != null ? one.getDestinationAddress() + ": " + one.getText()
                : parts == null ? null : parts.getDestinationAddress() + ": " + String.join("", parts.getParts());
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        // The second waitFor runs only if the first returned false, giving a slow condition one
        // more full wait before the test fails.
        assertTrue("timed out", TestPhone.waitFor(condition) || TestPhone.waitFor(condition));
    }
}
