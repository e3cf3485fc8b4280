/*
 * Robolectric tests that drive the Messager activity end to end against a fake phone built by
 * TestPhone, with the SMS manager, notification manager and content resolver shadowed. setUp
 * clears the process-wide singletons and seeds SMS rows. Each test then starts the activity,
 * either with a THREAD_TO_OPEN extra or with a system intent. It acts through views, menu items
 * and dialog fragments looked up by tag. It checks provider rows, shadow records and the rows the
 * message list has laid out. Background work is waited for with await, which advances the main
 * looper and also sleeps in real time so executor threads can progress. The activity controller is
 * kept in a field so tearDown, newIntent and recreate can drive its lifecycle.
 */
package com.project.materialmessaging;

import static android.provider.Telephony.Sms.MESSAGE_TYPE_INBOX;
import static android.provider.Telephony.Sms.MESSAGE_TYPE_SENT;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.ExifInterface;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Telephony;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.telephony.SmsManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.project.materialmessaging.caches.ConversationsCache;
import com.project.materialmessaging.caches.ThreadCache;
import com.project.materialmessaging.classes.MaterialImageView;
import com.project.materialmessaging.fragments.ThreadFragment;
import com.project.materialmessaging.fragments.adapters.ThreadAdapter;
import com.project.materialmessaging.managers.ConfigValuesManager;
import com.project.materialmessaging.managers.ExecutorManager;
import com.project.materialmessaging.managers.MessageManager;
import com.project.materialmessaging.managers.NotificationManager;
import com.project.materialmessaging.phone.PhoneSmsService;
import com.project.materialmessaging.utils.Preferences;

import com.google.android.mms.pdu_alt.EncodedStringValue;
import com.google.android.mms.pdu_alt.PduBody;
import com.google.android.mms.pdu_alt.PduPart;
import com.google.android.mms.pdu_alt.PduPersister;
import com.google.android.mms.pdu_alt.SendReq;

import com.soundcloud.android.crop.CropImageActivity;

import de.greenrobot.event.EventBus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

/** The thread screen: open, send SMS, drafts, delete, resend, attach, compose, per-thread options. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneSmsService.class)
public class ThreadTest {
    /**
     * Fixed addresses for the two seeded contacts. They serve as the sender of the seeded SMS and
     * are compared with the destination the SMS manager receives.
     */
    private static final String ALICE = "+15551230001";
    private static final String BOB = "+15551230002";

    /**
     * Stays null until start runs, so tearDown has to check it. It is also the handle for
     * newIntent and recreate, which reuse or replace the activity.
     */
    private ActivityController<Messager> mController;
    private Messager mMessager;
    /**
     * Thread ids that TestPhone.holdsSms returns, narrowed to int because THREAD_TO_OPEN is read
     * back with getIntExtra and the same values are used as notification ids.
     */
    private int mAlice;
    private int mBob;

    /**
     * The singletons and caches are cleared before any row is seeded, so no thread or message
     * cached by an earlier test shows up in this one. Alice gets two inbox messages, at times 1000
     * and 2000, and the tests expect them in that order. The id returned for her second message is
     * not kept because both calls yield the same thread.
     */
    @Before
    public void setUp() {
        TestPhone.grantAll();
        // The default EventBus lives for the whole process, so sticky events posted in one test
        // would otherwise reach the next test's fresh activity.
        EventBus.getDefault().removeAllStickyEvents();
        MessageManager.sInstance.clear();
        ThreadCache.sInstance.clear();
        ConversationsCache.sInstance.clear();
        mAlice = (int) TestPhone.holdsSms(ALICE, "Hi, it's Alice", MESSAGE_TYPE_INBOX, 0, 1000);
        TestPhone.holdsSms(ALICE, "Are you there?", MESSAGE_TYPE_INBOX, 0, 2000);
        mBob = (int) TestPhone.holdsSms(BOB, "Bob here", MESSAGE_TYPE_INBOX, 1, 1500);
    }

    @After
    public void tearDown() {
        // The full pause, stop and destroy sequence lets the activity release what it holds before
        // the next test builds a new one.
        if (mController != null) mController.pause().stop().destroy();
    }

    // --- open ---

    @Test
    public void openFromNotificationShowsMessagesReadStyledAndClearsNotification() throws Exception {
        // The contact colour and a notification with id mAlice are both set before opening. The
        // test can then see opening cancel that exact id and tint the send button.
        Preferences.sInstance.setContactColor(mAlice, 0xFF3F51B5);
        MaterialMessagingApp.getNotificationManager().notify(mAlice, new Notification.Builder(TestPhone.app()).setSmallIcon(R.drawable.notification).build());

        open(mAlice);

        // bodies() reads only rows the RecyclerView has laid out, so this waits for both of
        // Alice's messages, ordered by their dates 1000 and 2000.
        await(() -> bodies().size() == 2);
        assertEquals("Hi, it's Alice", bodies().get(0));
        assertEquals("Are you there?", bodies().get(1));
        // Opening the thread must mark its unread rows read in the provider, so the count of
        // unread rows drops to zero.
        await(() -> count("thread_id = ? AND read = 0", mAlice) == 0);
        assertNull(shadowOf(MaterialMessagingApp.getNotificationManager()).getNotification(mAlice));
        // A non-null colour filter on the send button is the only sign checked that the contact
        // colour set above was applied.
        assertNotNull(((ImageView) mMessager.findViewById(R.id.threadSendMessage)).getColorFilter());
    }

    @Test
    public void openFromTheListRowShowsItsBackground() throws Exception {
        // Background files are named "backround" plus the thread id in the files directory, with
        // the spelling the app reads. Both threads get one, so whichever row ends up last has a
        // background to show.
        for (int id : new int[]{mAlice, mBob}) {
            Files.copy(picture("bg.png").toPath(), new File(TestPhone.app().getFilesDir(), "backround" + id).toPath());
        }
        start(new Intent(Intent.ACTION_MAIN));
        RecyclerView list = (RecyclerView) mMessager.findViewById(R.id.list);
        await(() -> list.getChildCount() == 2);
        // The last row is tapped without checking which thread it belongs to. Since both threads
        // have the 40-pixel-wide picture, a bitmap width of 40 proves the file was loaded.
        list.getChildAt(list.getChildCount() - 1).performClick();
        // An id of -1 means the fragment has no thread yet.
        await(() -> thread().mThread.id != -1 && bodies().size() > 0);
        assertTrue(mMessager.isThreadShowing());
        await(() -> backgroundWidth() == 40);
    }

    // --- send SMS ---

    @Test
    public void sendSmsWithSignatureThenSentAndDelivered() throws Exception {
        // The three preferences turn on the delivery-report intent, the delivery toast and the
        // delivery notification that the end of this test waits for.
        Preferences.sInstance.setDeliveryReports(true);
        Preferences.sInstance.setDeliveryToast(true);
        Preferences.sInstance.setDeliveryNotification(true);
        open(mBob);
        // The signature menu item shows a dialog tagged SignatureFragment. The first child of its
        // custom view is the EditText where the text is typed.
        shadowOf(mMessager).clickMenuItem(R.id.thread_menu_signature);
        await(() -> dialog("SignatureFragment") != null);
        ((EditText) ((ViewGroup) dialog("SignatureFragment").findViewById(android.R.id.custom)).getChildAt(0)).setText("Bob's friend ");
        ((AlertDialog) dialog("SignatureFragment")).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // With signature "Bob's friend " and text "See you", the outgoing body is "See
        // you\n\nBob's friend". The signature is joined after a blank line, and its trailing space
        // does not reach the sent text.
        ShadowSmsManager.TextSmsParams sent = send("See you");

        assertEquals(BOB, sent.getDestinationAddress());
        assertEquals("See you\n\nBob's friend", sent.getText());
        // Type 4 is Telephony.Sms's outbox type. The message stays there until its sent intent
        // reports back.
        assertEquals(1, count("thread_id = ? AND type = 4", mBob));

        // Firing the sent PendingIntent with RESULT_OK stands in for the radio's report, which
        // should turn the row into type 2, sent.
        sent.getSentIntent().send(TestPhone.app(), Activity.RESULT_OK, null);
        await(() -> count("thread_id = ? AND type = 2", mBob) == 1);
        // The delivery intent leads to a toast naming the thread. It also leads to a notification
        // whose EXTRA_TEXT is the same string as that toast.
        sent.getDeliveryIntent().send(TestPhone.app(), Activity.RESULT_OK, null);
        await(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().contains(thread().mThread.name));
        // Every posted notification is checked, since the test does not know the id the delivery
        // notification uses.
        await(() -> shadowOf(MaterialMessagingApp.getNotificationManager()).getAllNotifications().stream().anyMatch(n ->
                ShadowToast.getTextOfLatestToast().equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))));
    }

    @Test
    public void failedSmsIsNotifiedThenResentFromItsRow() throws Exception {
        open(mBob);
        ShadowSmsManager.TextSmsParams sent = send("Lost");
        // An error result from the sent intent, here no service, should turn the row into type 5,
        // failed.
        sent.getSentIntent().send(TestPhone.app(), SmsManager.RESULT_ERROR_NO_SERVICE, null);

        await(() -> count("thread_id = ? AND type = 5", mBob) == 1);
        // The failure notification uses the thread id plus 5000, so thread 3 would get
        // notification 5003 and cannot collide with that thread's message notification.
        await(() -> shadowOf(MaterialMessagingApp.getNotificationManager()).getNotification(mBob + 5000) != null);
        // The shadow of the notification's PendingIntent gives the intent it wraps. Tapping the
        // notification must reopen Messager on the failed thread.
        Intent tap = shadowOf(shadowOf(MaterialMessagingApp.getNotificationManager()).getNotification(mBob + 5000).contentIntent).getSavedIntent();
        assertEquals(Messager.class.getName(), tap.getComponent().getClassName());
        assertEquals(mBob, tap.getIntExtra(NotificationManager.THREAD_TO_OPEN, -1));

        RecyclerView list = (RecyclerView) mMessager.findViewById(R.id.messageList);
        // The newest row is the last child. Its holder's failed flag is what lets a tap on the row
        // resend the message.
        await(() -> bodies().contains("Lost") && ((ThreadAdapter.MessageHolder) list.getChildViewHolder(list.getChildAt(list.getChildCount() - 1))).failed);
        list.getChildAt(list.getChildCount() - 1).performClick();
        // The shadow returns a new params object for each send, so comparing references detects
        // the resend.
        await(() -> smsManager().getLastSentTextMessageParams() != sent);
        smsManager().getLastSentTextMessageParams().getSentIntent().send(TestPhone.app(), Activity.RESULT_OK, null);
        // After the resend succeeds, the thread should have one sent row and no failed row left
        // over.
        await(() -> count("thread_id = ? AND type = 2", mBob) == 1 && count("thread_id = ? AND type = 5", mBob) == 0);
    }

    @Test
    public void emptyMessageIsNotSentAndSendConfirmAsksFirst() throws Exception {
        open(mBob);
        // This may be null if nothing has been sent yet. The comparison only asks whether it
        // changed.
        ShadowSmsManager.TextSmsParams before = smsManager().getLastSentTextMessageParams();
        // The editor is empty here. Idling 1.5 s gives any send enough time to reach the SMS
        // manager before the test asserts that none did.
        mMessager.findViewById(R.id.threadSendMessage).performClick();
        idle(1500);
        assertEquals(before, smsManager().getLastSentTextMessageParams());

        // With send confirmation on, pressing send opens the confirmation dialog, and nothing is
        // sent until it is answered.
        Preferences.sInstance.setSendConfirm(true);
        editor().setText("Sure?");
        mMessager.findViewById(R.id.threadSendMessage).performClick();
        confirm();
        await(() -> smsManager().getLastSentTextMessageParams() != before);
        assertEquals("Sure?", smsManager().getLastSentTextMessageParams().getText());
    }

    // --- drafts ---

    @Test
    public void draftIsKeptOnLeavingAndRestoredOnReopening() throws Exception {
        open(mBob);
        editor().setText("Half written");
        // Leaving the thread with typed text should write a draft file named "DRAFT" plus the
        // thread id and return to the conversation list with an empty editor.
        mMessager.onBackPressed();
        File draft = new File(TestPhone.app().getFilesDir(), "DRAFT" + mBob);
        await(draft::exists);
        await(() -> mMessager.isConversationsShowing() && editor().length() == 0);

        // newIntent reuses the running activity, as a tap on a notification would, instead of
        // starting a new one.
        mController.newIntent(new Intent(TestPhone.app(), Messager.class).putExtra(NotificationManager.THREAD_TO_OPEN, mBob));
        await(() -> editor().getText().toString().equals("Half written"));
        // Once the draft is back in the editor, its file is removed, so it is not restored a
        // second time.
        await(() -> !draft.exists());
    }

    @Test
    public void newConversationDraftKeepsItsRecipients() throws Exception {
        // This is how another app asks to compose. The smsto: URI carries the recipient and the
        // sms_body extra carries the text.
        start(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:+15551230003")).putExtra("sms_body", "Not sent yet"));
        await(() -> thread().mChipsManager.currentChipCount() == 1);
        mMessager.onBackPressed();
        // The thread id is computed with the app's own Telephony helper, so it matches the id the
        // app used for the draft's file name and row.
        int carol = (int) com.project.materialmessaging.mms.statics.Telephony.Sms.getOrCreateThreadId(TestPhone.app(), "+15551230003");
        File draft = new File(TestPhone.app().getFilesDir(), "DRAFT" + carol);
        await(draft::exists);
        // While the draft is kept, the new thread holds one type 4 row. Reopening the thread
        // should leave none.
        await(() -> count("thread_id = ? AND type = 4", carol) == 1);

        mController.newIntent(new Intent(TestPhone.app(), Messager.class).putExtra(NotificationManager.THREAD_TO_OPEN, carol));
        await(() -> editor().getText().toString().equals("Not sent yet") && thread().mChipsManager.currentChipCount() == 1);
        await(() -> count("thread_id = ? AND type = 4", carol) == 0);
    }

    // --- delete ---

    @Test
    public void deleteThreadKeepsLockedMessages() throws Exception {
        // The first Alice message is locked straight in the provider before opening, so a delete
        // of the thread must leave that one row behind.
        ContentValues locked = new ContentValues();
        locked.put("locked", 1);
        TestPhone.app().getContentResolver().update(Uri.parse("content://sms"), locked, "body = ?", new String[]{"Hi, it's Alice"});
        open(mAlice);
        shadowOf(mMessager).clickMenuItem(R.id.thread_menu_delete);
        confirm();
        // Of Alice's two rows, only the locked one remains, and the list redraws to show just it.
        await(() -> count("thread_id = ?", mAlice) == 1);
        await(() -> bodies().size() == 1 && bodies().get(0).equals("Hi, it's Alice"));
    }

    @Test
    public void deleteSelectedMessages() throws Exception {
        open(mAlice);
        await(() -> bodies().size() == 2);
        // In multi-select mode a tap selects a row instead of acting on it. Child 1 is "Are you
        // there?", the newer message. multi_select_ok then deletes the selection once confirmed.
        shadowOf(mMessager).clickMenuItem(R.id.thread_menu_multi_select);
        RecyclerView list = (RecyclerView) mMessager.findViewById(R.id.messageList);
        list.getChildAt(1).performClick();
        shadowOf(mMessager).clickMenuItem(R.id.multi_select_ok);
        confirm();
        await(() -> count("thread_id = ?", mAlice) == 1);
        assertEquals(0, count("thread_id = ? AND body = 'Are you there?'", mAlice));
        await(() -> bodies().size() == 1);
    }

    // --- compose ---

    @Test
    public void sendToFromAnotherAppFillsRecipientAndTextAndSends() throws Exception {
        // Carol is stored as a contact before the compose intent arrives.
        TestPhone.holdsContact("Carol", "+15551230003");
        start(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:+15551230003")).putExtra("sms_body", "From the web"));
        await(() -> editor().getText().toString().equals("From the web") && thread().mChipsManager.currentChipCount() == 1);
        assertTrue(mMessager.isThreadShowing());

        ShadowSmsManager.TextSmsParams sent = send("From the web");
        assertEquals("+15551230003", sent.getDestinationAddress());
        // thread().mThread.id is read inside the lambda on each poll, so it picks up the id of the
        // thread created by the send.
        await(() -> count("thread_id = ? AND type = 4", thread().mThread.id) == 1);
    }

    @Test
    public void sharedPictureFromAnotherAppIsAttachedToANewMessage() throws Exception {
        File picture = picture("shared.png");
        // The MIME type comes from the intent's type and the picture from EXTRA_STREAM, which is a
        // file URI here.
        start(new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(picture)));
        await(() -> mMessager.findViewById(R.id.mmsAttachmentContainer).getVisibility() == View.VISIBLE);
        assertEquals("image/png", MessageManager.sInstance.mMimeType);
        assertTrue(mMessager.isThreadShowing());
    }

    @Test
    public void newMessageFromTheListTakesTypedChipsGroupAndFavouriteAndSendsToThem() throws Exception {
        // Dave is in group "Team" and Erin is starred, so each can be reached only through the
        // groups popup or the favourites popup.
        ContentValues dave = new ContentValues();
        dave.put("display_name", "Dave");
        dave.put("number", "+15551230004");
        dave.put("group", "Team");
        TestPhone.holdsContact(dave);
        ContentValues erin = new ContentValues();
        erin.put("display_name", "Erin");
        erin.put("number", "+15551230005");
        erin.put("starred", 1);
        TestPhone.holdsContact(erin);
        start(new Intent(Intent.ACTION_MAIN));
        mMessager.findViewById(R.id.add_new_message).performClick();
        await(() -> thread() != null && mMessager.mChipsContainer.getVisibility() == View.VISIBLE);

        // A number typed with a trailing comma becomes a chip.
        mMessager.mChips.append("+15551230006,");
        await(() -> thread().mChipsManager.currentChipCount() == 1);
        // Picking "Team" in the groups popup adds Dave, and picking Erin in the favourites popup
        // adds her. Together with the typed number, that makes three chips.
        mMessager.mSelectGroups.performClick();
        pickFromPopup("Team");
        mMessager.mSelectFavorites.performClick();
        pickFromPopup("Erin");
        await(() -> thread().mChipsManager.currentChipCount() == 3);

        editor().setText("Hello all");
        mMessager.findViewById(R.id.threadSendMessage).performClick();
        // The platform's Telephony.Threads gives the thread id for the set of all three numbers.
        // The open thread has to switch to that group thread once the message is sent.
        int group = (int) Telephony.Threads.getOrCreateThreadId(TestPhone.app(),
                new java.util.HashSet<>(java.util.Arrays.asList("+15551230004", "+15551230005", "+15551230006")));
        await(() -> thread().mThread.id == group);
        await(() -> {
            try (Cursor c = TestPhone.app().getContentResolver().query(Uri.parse("content://mms"), null, "thread_id = ?", new String[]{"" + group}, null)) {
                return c.getCount() == 1;
            }
        });
    }

    // --- attach ---

    @Test
    public void gifAndImageUrlAreAttachedThroughTheChooserAndPreviewOpens() throws Exception {
        open(mBob);
        // A black GIF of two frames. Its preview keeps changing what it shows while it animates.
        File gif = gif("a.gif", 0x000000, 2);
        attach(ThreadFragment.GIF, Uri.fromFile(gif));
        await(() -> MessageManager.sInstance.mType == ThreadFragment.GIF && "image/gif".equals(MessageManager.sInstance.mMimeType));
        ImageView preview = (ImageView) mMessager.findViewById(R.id.mmsAttachmentPreview);
        List<Object> frames = new ArrayList<>();
        // Each change of the shown bitmap or drawable is recorded by identity. More than five
        // changes means the two frames keep replacing each other, not just load once.
        await(() -> {
            Object shown = preview.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) preview.getDrawable()).getBitmap() : preview.getDrawable();
            if (frames.isEmpty() || frames.get(frames.size() - 1) != shown) frames.add(shown);
            return frames.size() > 5;
        });
        // Tapping the preview starts an activity whose data is the attached GIF's URI.
        preview.performClick();
        assertEquals(Uri.fromFile(gif), shadowOf(mMessager).getNextStartedActivity().getData());

        // A local HTTP server on a free port serves the PNG, so the image-URL path fetches real
        // bytes without leaving the machine.
        com.sun.net.httpserver.HttpServer server = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        byte[] png = Files.readAllBytes(picture("url.png").toPath());
        server.createContext("/p.png", exchange -> {
            exchange.sendResponseHeaders(200, png.length);
            exchange.getResponseBody().write(png);
            exchange.close();
        });
        server.start();
        try {
            choose(ThreadFragment.IMAGE_URL);
            DialogFragment url = (DialogFragment) mMessager.getSupportFragmentManager().findFragmentByTag("ImageUrlFragment");
            await(() -> url.getDialog() != null && url.getDialog().isShowing());
            // The dialog's EditText is found by walking the decor view, since its layout does not
            // give it a known id.
            findEditText(url.getDialog().getWindow().getDecorView()).setText("http://127.0.0.1:" + server.getAddress().getPort() + "/p.png");
            ((AlertDialog) url.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            await(() -> MessageManager.sInstance.mType == ThreadFragment.IMAGE_URL && "image/png".equals(MessageManager.sInstance.mMimeType));
        } finally {
            // The server is stopped in finally, so a failed await does not leave it running into
            // later tests.
            server.stop(0);
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)  // real pixels, to tell the pictures apart
    public void gifPreviewShowsTheLastGifGivenOrTheFailedPicture() throws Exception {
        open(mBob);
        MaterialImageView preview = (MaterialImageView) mMessager.findViewById(R.id.mmsAttachmentPreview);
        // A longer GIF still decoding when a shorter one replaces it does not come back.
        preview.setGif(Uri.fromFile(gif("red.gif", 0xFF0000, 30)), 0);
        preview.setGif(Uri.fromFile(gif("blue.gif", 0x0000FF, 1)), 0);
        await(() -> shown(preview) == Color.BLUE);
        // The executor is cast to a ThreadPoolExecutor so the test can wait until no decode is
        // running. A further 500 ms shows that no late red result overwrites blue.
        await(() -> ((ThreadPoolExecutor) ExecutorManager.mExecutor).getActiveCount() == 0);
        idle(500);
        assertEquals(Color.BLUE, shown(preview));

        // One that cannot be read ends on the failed picture.
        int failed = BitmapFactory.decodeResource(mMessager.getResources(), R.drawable.gif_failed).getPixel(24, 24);
        // This file is never written, so the GIF cannot be read and the preview must end on the
        // failed picture.
        preview.setGif(Uri.fromFile(new File(TestPhone.app().getCacheDir(), "gone.gif")), 0);
        await(() -> shown(preview) == failed);
    }

    @Test
    public void videoAudioContactAndCameraAreAttachedThroughTheChooser() throws Exception {
        open(mBob);
        // Only a short header is written. The app's type detection still has to report video/mp4.
        File video = file("v.mp4", new byte[]{0, 0, 0, 0x18, 'f', 't', 'y', 'p', 'm', 'p', '4', '2', 0, 0, 0, 0, 'm', 'p', '4', '2', 'i', 's', 'o', 'm'});
        attach(ThreadFragment.VIDEO, Uri.fromFile(video));
        await(() -> MessageManager.sInstance.mType == ThreadFragment.VIDEO && "video/mp4".equals(MessageManager.sInstance.mMimeType));
        // "#!AMR\n" is the AMR file signature, enough for the attachment to be typed audio/amr.
        attach(ThreadFragment.AUDIO, Uri.fromFile(file("a.amr", "#!AMR\n".getBytes())));
        await(() -> MessageManager.sInstance.mType == ThreadFragment.AUDIO && "audio/amr".equals(MessageManager.sInstance.mMimeType));

        ContentValues carol = new ContentValues();
        carol.put("display_name", "Carol");
        carol.put("number", "+15551230003");
        // holdsContact returns the contact's URI. Its lookup key is queried to build a lookup URI,
        // the form a contact picker hands back.
        Uri contact = TestPhone.holdsContact(carol);
        try (Cursor c = TestPhone.app().getContentResolver().query(contact, new String[]{"lookup"}, null, null, null)) {
            c.moveToFirst();
            attach(ThreadFragment.CONTACT, android.provider.ContactsContract.Contacts.getLookupUri(android.content.ContentUris.parseId(contact), c.getString(0)));
        }
        // For a contact, mBytes holds the contact as text, which should include the name Carol.
        await(() -> MessageManager.sInstance.mType == ThreadFragment.CONTACT && new String(MessageManager.sInstance.mBytes).contains("Carol"));

        // A capture activity is registered so the camera, video and sound intents resolve. Without
        // one, the app would have nothing to start. One fake activity answers all three.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "phone.camera";
        camera.activityInfo.name = "phone.camera.Shoot";
        shadowOf(TestPhone.app().getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        // A recorded video or sound is capped at the carrier's message size, given as a long.
        shadowOf(TestPhone.app().getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_VIDEO_CAPTURE), camera);
        shadowOf(TestPhone.app().getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION), camera);
        // The carrier's int is boxed as a Long so that assertEquals compares it with the extra's
        // value by equals.
        Long max = (long) ConfigValuesManager.sInstance.getCarrierConfigValues().getInt("maxMessageSize");
        choose(ThreadFragment.RECORD_VIDEO);
        assertEquals(max, shadowOf(mMessager).getNextStartedActivity().getExtras().get(MediaStore.EXTRA_SIZE_LIMIT));
        choose(ThreadFragment.RECORD_AUDIO);
        // Sound recording carries its limit under this literal extra key instead of
        // EXTRA_SIZE_LIMIT.
        assertEquals(max, shadowOf(mMessager).getNextStartedActivity().getExtras().get("android.provider.MediaStore.extra.MAX_BYTES"));
        choose(ThreadFragment.CAMERA_SHOT);
        Intent shot = shadowOf(mMessager).getNextStartedActivity();
        // The app chooses where the photo goes through EXTRA_OUTPUT. The test writes a JPEG there
        // itself, then reports success, and the attachment's rawUri must equal that URI.
        Uri photo = shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (java.io.OutputStream out = TestPhone.app().getContentResolver().openOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(mMessager).receiveResult(shot, Activity.RESULT_OK, new Intent());
        await(() -> MessageManager.sInstance.mType == ThreadFragment.CAMERA_SHOT && photo.equals(MessageManager.sInstance.rawUri));
        await(() -> mMessager.findViewById(R.id.mmsAttachmentContainer).getVisibility() == View.VISIBLE);
    }

    @Test
    public void attachPictureShowsPreviewRemoveDropsItAndTooLargeIsRefused() throws Exception {
        open(mBob);
        File picture = picture("p.png");
        // Calling onActivityResult directly skips the chooser and delivers a picture as if a
        // picker had returned it.
        thread().onActivityResult(ThreadFragment.IMAGE, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        View preview = mMessager.findViewById(R.id.mmsAttachmentContainer);
        await(() -> preview.getVisibility() == View.VISIBLE && MessageManager.sInstance.mBytes.length > 0);
        // The rotate button is shown for an attached picture.
        assertEquals(View.VISIBLE, mMessager.findViewById(R.id.mmsRotate).getVisibility());
        // Removing the attachment should hide the preview and empty mBytes.
        mMessager.findViewById(R.id.mmsUnAttach).performClick();
        await(() -> preview.getVisibility() == View.GONE && MessageManager.sInstance.mBytes.length == 0);

        // 700000 zero bytes are more than the app takes as an attachment, so it shows the
        // too-large toast and mBytes stays empty.
        File sound = new File(TestPhone.app().getCacheDir(), "big.amr");
        try (FileOutputStream out = new FileOutputStream(sound)) {
            out.write(new byte[700000]);
        }
        thread().onActivityResult(ThreadFragment.AUDIO, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(sound)));
        await(() -> mMessager.getString(R.string.mms_too_large).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, MessageManager.sInstance.mBytes.length);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)  // real JPEG, with its EXIF orientation
    public void photoTakenTurnedIsAttachedUpright() throws Exception {
        open(mBob);
        File photo = new File(TestPhone.app().getCacheDir(), "turned.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Orientation 270 on a 40 x 30 JPEG means the upright picture is 30 wide and 40 high,
        // which is what the attached bytes must decode to.
        ExifInterface exif = new ExifInterface(photo.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_270));
        exif.saveAttributes();
        thread().onActivityResult(ThreadFragment.IMAGE, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // mIsAttaching going false marks the end of processing, so mBytes is final here.
        await(() -> MessageManager.sInstance.mBytes.length > 0 && !MessageManager.sInstance.mIsAttaching);
        Bitmap attached = BitmapFactory.decodeByteArray(MessageManager.sInstance.mBytes, 0, MessageManager.sInstance.mBytes.length);
        assertEquals(30, attached.getWidth());
        assertEquals(40, attached.getHeight());
    }

    // --- received MMS content ---

    @Test
    public void pictureOfAnMmsIsSavedToTheGallery() throws Exception {
        // The first item of the long-press menu saves the MMS picture. A row inserted into
        // MediaStore images with type image/png shows it reached the gallery.
        shadowOf(longPressMmsFromAlice(part("image/png", "pic.png", Files.readAllBytes(picture("mms.png").toPath())))).clickOnItem(0);
        await(() -> inserted(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/png"));
    }

    @Test
    public void videoSoundAndVCardOfAnMmsAreSavedAndTheVCardOpens() throws Exception {
        // One MMS carries a video, a sound and a vCard. The first menu item saves the video and
        // sound, then shows a further dialog for the vCard.
        Dialog menu = longPressMmsFromAlice(
                part("video/mp4", "v.mp4", new byte[]{0, 0, 0, 0x18, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'}),
                part("audio/amr", "a.amr", "#!AMR\n".getBytes()),
                part("text/x-vcard", "c.vcf", "BEGIN:VCARD\r\nVERSION:3.0\r\nFN:Carol\r\nTEL:+15551230003\r\nEND:VCARD\r\n".getBytes()));
        shadowOf((AlertDialog) menu).clickOnItem(0);
        await(() -> inserted(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null) && inserted(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null));
        // The dialog asked about is the one shown after the menu, so it is the vCard dialog and
        // not the menu itself.
        await(() -> ShadowDialog.getLatestDialog() != menu && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);
        Intent view = shadowOf(mMessager).getNextStartedActivity();
        // Its positive button starts a viewer for the vCard with type text/vcard.
        assertEquals("text/vcard", view.getType());
    }

    // --- per-thread options ---

    @Test
    public void threadMenuTogglesItsOwnSettings() throws Exception {
        // Bubbles are drawn by default, so a non-null background before the toggle makes its
        // removal meaningful.
        open(mBob);
        assertNotNull(bubble("Bob here").getBackground());
        shadowOf(mMessager).clickMenuItem(R.id.thread_menu_toggle_bubbles);
        await(() -> bubble("Bob here").getBackground() == null);
        shadowOf(mMessager).clickMenuItem(R.id.thread_menu_toggle_notifications);
        // This is the app's NotificationManager, asked to notify for Bob's thread. With
        // notifications toggled off for the thread, nothing is posted under its id.
        NotificationManager.sInstance.sendMessageNotification(mBob, new java.util.HashSet<>(java.util.Collections.singleton(BOB)), "Hey", null);
        idle(1000);
        assertNull(shadowOf(MaterialMessagingApp.getNotificationManager()).getNotification(mBob));

        ResolveInfo dialer = new ResolveInfo();
        dialer.activityInfo = new ActivityInfo();
        dialer.activityInfo.packageName = "phone.dialer";
        dialer.activityInfo.name = "phone.dialer.Dial";
        // Uri.encode turns "+" into "%2B". getSchemeSpecificPart decodes it again, so the dial
        // intent's number compares equal to BOB.
        shadowOf(TestPhone.app().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Uri.encode(BOB))), dialer);
        shadowOf(mMessager).clickMenuItem(R.id.thread_menu_call);
        confirm();
        Intent call = shadowOf(mMessager).getNextStartedActivity();
        assertEquals(BOB, call.getData().getSchemeSpecificPart());
    }

    @Test
    public void threadColourBubbleColourAndLedColourArePicked() throws Exception {
        // A sent message gives the thread an outgoing bubble, the kind whose colour the bubble
        // colour option changes.
        TestPhone.holdsSms(BOB, "Sure", MESSAGE_TYPE_SENT, 1, 1600);
        open(mBob);
        shadowOf(mMessager).clickMenuItem(R.id.thread_menu_color);
        // Swatch indexes 1, 2 and 3 are expected to give 0xFFE91E63, 0xFF9C27B0 and 0xFF673AB7 for
        // the toolbar, the bubble and the LED.
        pickSwatch(1);
        await(() -> ((ColorDrawable) mMessager.findViewById(R.id.toolbar).getBackground()).getColor() == 0xFFE91E63);
        shadowOf(mMessager).clickMenuItem(R.id.thread_menu_background_color);
        pickSwatch(2);
        await(() -> ((GradientDrawable) bubble("Sure").getBackground()).getColor().getDefaultColor() == 0xFF9C27B0);
        shadowOf(mMessager).clickMenuItem(R.id.thread_menu_notification_led);
        pickSwatch(3);
        // A fresh notification is built so its ledARGB reflects the colour just picked.
        assertEquals(0xFF673AB7, notifyBob().ledARGB);
    }

    @Test
    public void backgroundPickedFromTheGalleryShowsAndIsRemoved() throws Exception {
        open(mBob);
        File picture = picture("bg.png");
        shadowOf(mMessager).clickMenuItem(R.id.thread_menu_gallery);
        // The gallery item starts GET_CONTENT for a result. The picture it returns is then handed
        // to the crop activity.
        Intent pick = shadowOf(mMessager).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(mMessager).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // The crop screen opens on the picture; what it writes is the thread's background.
        ShadowActivity.IntentForResult[] crop = new ShadowActivity.IntentForResult[1];
        await(() -> (crop[0] = shadowOf(mMessager).getNextStartedActivityForResult()) != null);
        assertEquals(CropImageActivity.class.getName(), crop[0].intent.getComponent().getClassName());
        File saved = new File(TestPhone.app().getFilesDir(), "backround" + mBob);
        // Before the crop result, the background file is absent, so the gallery pick alone writes
        // nothing. The test then writes the file as the crop screen would.
        assertFalse(saved.exists());
        Files.copy(picture.toPath(), saved.toPath());
        shadowOf(mMessager).receiveResult(crop[0].intent, Activity.RESULT_OK, new Intent());
        await(() -> backgroundWidth() == 40);

        shadowOf(mMessager).clickMenuItem(R.id.thread_menu_remove_background);
        // Removal deletes the file at once, as the immediate assert shows, while the view clears
        // later.
        assertFalse(saved.exists());
        await(() -> backgroundWidth() != 40);
    }

    @Test
    public void ringtoneVibrationPatternAndTogglesShapeTheThreadsNotification() throws Exception {
        open(mBob);
        shadowOf(mMessager).clickMenuItem(R.id.thread_menu_notification_ringtone);
        Intent picker = shadowOf(mMessager).getNextStartedActivity();
        // Any media URI serves, since the test only checks that the notification's sound is the
        // URI the picker returned.
        Uri tone = Uri.parse("content://media/internal/audio/media/7");
        shadowOf(mMessager).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
        shadowOf(mMessager).clickMenuItem(R.id.thread_menu_notification_vibration_pattern);
        // Item 2 of the vibration popup is expected to be the LONG pattern.
        mMessager.messageContextPopup.performItemClick(2);
        Notification n = notifyBob();
        assertEquals(tone, n.sound);
        assertArrayEquals(Preferences.VibrationPattern.LONG.pattern(), n.vibrate);

        // Each toggle clears its part of the next notification, leaving vibrate null and sound
        // null.
        shadowOf(mMessager).clickMenuItem(R.id.thread_menu_toggle_notification_vibration);
        assertNull(notifyBob().vibrate);
        shadowOf(mMessager).clickMenuItem(R.id.thread_menu_toggle_notification_sound);
        assertNull(notifyBob().sound);
    }

    @Test
    public void peopleOfAGroupAreListed() throws Exception {
        // The thread id for Alice and Bob together comes from the app's helper. An SMS inserted
        // with that id gives the group thread a message, which open waits for.
        long group = com.project.materialmessaging.mms.statics.Telephony.Sms.getOrCreateThreadId(TestPhone.app(), new java.util.HashSet<>(java.util.Arrays.asList(ALICE, BOB)));
        ContentValues sms = new ContentValues();
        sms.put("address", ALICE);
        sms.put("body", "To you both");
        sms.put("thread_id", group);
        sms.put("type", MESSAGE_TYPE_SENT);
        TestPhone.app().getContentResolver().insert(Uri.parse("content://sms"), sms);
        open((int) group);
        shadowOf(mMessager).clickMenuItem(R.id.thread_menu_people);
        RecyclerView people = (RecyclerView) mMessager.findViewById(R.id.groupContacts);
        // The people list shows both addresses. Each row's name view is read because neither
        // address is stored as a contact here.
        await(() -> people.isShown() && people.getChildCount() == 2);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < 2; i++) names.add(((TextView) people.getChildAt(i).findViewById(R.id.groupContactName)).getText().toString());
        assertTrue(names.contains(ALICE) && names.contains(BOB));
    }

    /** A setting that recreates the activity (theme, font) keeps the open thread and its messages. */
    @Test
    public void recreatingTheActivityKeepsTheOpenThread() throws Exception {
        open(mAlice);
        // recreate builds a new activity instance, so mMessager has to be fetched again from the
        // controller.
        mController.recreate();
        mMessager = mController.get();
        idle(2000);
        await(() -> thread().mThread.id == mAlice && bodies().size() == 2);
    }

    // --- helpers: the user and the phone ---

    /** Taps the attach button and the chooser's item for the request code. */
    private void choose(int requestCode) throws Exception {
        // The chooser item tapped is the one at the index equal to the request code, so each
        // request code doubles as its position in the chooser.
        mMessager.findViewById(R.id.attachMms).performClick();
        await(() -> mMessager.getSupportFragmentManager().findFragmentByTag("PopupFragment") != null);
        idle(100);
        shadowOf((AlertDialog) ((DialogFragment) mMessager.getSupportFragmentManager().findFragmentByTag("PopupFragment")).getDialog()).clickOnItem(requestCode);
        idle(100);
    }

    /** Chooses the content type and answers its picker with the uri. */
    private void attach(int requestCode, Uri uri) throws Exception {
        choose(requestCode);
        // getNextStartedActivity removes the picker intent from the shadow's queue. Answering it
        // delivers the URI as the result data.
        shadowOf(mMessager).receiveResult(shadowOf(mMessager).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(uri));
    }

    /** Taps the row titled so in the groups or favourites popup once it lists it. */
    private void pickFromPopup(String title) throws Exception {
        // The popup's rows load asynchronously, so this waits for a shown popup with at least one
        // row in its adapter.
        await(() -> mMessager.messageContextPopup != null && mMessager.messageContextPopup.isShowing() && mMessager.messageContextPopup.getListView() != null
                && mMessager.messageContextPopup.getListView().getAdapter().getCount() > 0);
        android.widget.ListView rows = mMessager.messageContextPopup.getListView();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            // Each row is built afresh with the adapter's getView instead of taken from the
            // laid-out list, so no layout pass is needed. Every row whose text matches is clicked.
            View row = rows.getAdapter().getView(i, null, rows);
            if (((TextView) row.findViewById(android.R.id.text1)).getText().toString().equals(title)) row.performClick();
        }
        idle(300);
    }

    /**
     * Depth first, in child order. It returns the first EditText found, or null if the tree has
     * none.
     */
    private static EditText findEditText(View view) {
        if (view instanceof EditText) return (EditText) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = findEditText(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Written in the cache directory, replacing any file of the same name.
     */
    private static File file(String name, byte[] bytes) throws Exception {
        File file = new File(TestPhone.app().getCacheDir(), name);
        Files.write(file.toPath(), bytes);
        return file;
    }

    /** A 1 x 1 GIF of the colour, in the given number of frames. */
    private static File gif(String name, int rgb, int frames) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        out.write(new byte[]{'G', 'I', 'F', '8', '9', 'a', 1, 0, 1, 0, (byte) 0x80, 0, 0, (byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb, 0, 0, 0});
        for (int i = 0; i < frames; i++) {
            out.write(new byte[]{0x21, (byte) 0xF9, 4, 0, 25, 0, 0, 0, 0x2C, 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 0x44, 1, 0});
        }
        out.write(0x3B);
        return file(name, out.toByteArray());
    }

    /** The centre of what the view shows, drawn at 48 x 48 px. */
    private static int shown(ImageView view) {
        // A null drawable gives 0, which never equals the colours compared against. The bounds are
        // restored after drawing, so sampling does not change how the view lays the drawable out.
        Drawable drawable = view.getDrawable();
        if (drawable == null) return 0;
        Bitmap bitmap = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        android.graphics.Rect bounds = drawable.copyBounds();
        drawable.setBounds(0, 0, 48, 48);
        drawable.draw(new android.graphics.Canvas(bitmap));
        drawable.setBounds(bounds);
        return bitmap.getPixel(24, 24);
    }

    /**
     * The content location serves as the part's file name.
     */
    private static PduPart part(String type, String name, byte[] data) {
        PduPart part = new PduPart();
        part.setContentType(type.getBytes());
        part.setContentLocation(name.getBytes());
        part.setData(data);
        return part;
    }

    /** Puts an MMS of these parts in Alice's inbox, opens her thread and long-presses the MMS; returns its menu. */
    private AlertDialog longPressMmsFromAlice(PduPart... parts) throws Exception {
        PduBody body = new PduBody();
        for (PduPart part : parts) body.addPart(part);
        SendReq mms = new SendReq();
        mms.setTo(new EncodedStringValue[]{new EncodedStringValue(ALICE)});
        mms.setBody(body);
        // The MMS is persisted into the inbox addressed to ALICE. Her thread then has three rows,
        // and the MMS is child 2, the last.
        PduPersister.getPduPersister(TestPhone.app()).persist(mms, Telephony.Mms.Inbox.CONTENT_URI, true, false, null);
        open(mAlice);
        RecyclerView list = (RecyclerView) mMessager.findViewById(R.id.messageList);
        // The wait is for the MMS holder's parts, since the menu is built from them.
        await(() -> list.getChildCount() == 3 && ((ThreadAdapter.MessageHolder) list.getChildViewHolder(list.getChildAt(2))).parts != null);
        list.getChildAt(2).performLongClick();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Whether a row was inserted into the table, of the MIME type when one is given. */
    private static boolean inserted(Uri table, String mimeType) {
        // Every insert the shadow resolver recorded is scanned, so a match from earlier in the
        // same test also counts.
        for (ShadowContentResolver.InsertStatement insert : shadowOf(TestPhone.app().getContentResolver()).getInsertStatements()) {
            if (insert.getUri().equals(table) && (mimeType == null
                    || mimeType.equals(insert.getContentValues().getAsString(MediaStore.MediaColumns.MIME_TYPE)))) return true;
        }
        return false;
    }

    private void start(Intent intent) throws Exception {
        // setup takes the activity through create, start and resume, and makes it visible. The
        // short idle then lets its first posted work run.
        mController = Robolectric.buildActivity(Messager.class, intent).setup();
        mMessager = mController.get();
        idle(500);
    }

    /** Opens a thread as its notification does. */
    private void open(int threadId) throws Exception {
        start(new Intent(TestPhone.app(), Messager.class).putExtra(NotificationManager.THREAD_TO_OPEN, threadId));
        // The wait covers the thread's contacts and at least one shown message, since several
        // tests read both right after open.
        await(() -> thread() != null && thread().mThread.id == threadId && thread().mThread.contacts.size() > 0 && bodies().size() > 0);
    }

    /** Types the text and presses send; returns what the phone's SMS service was given. */
    private ShadowSmsManager.TextSmsParams send(String text) throws Exception {
        // The params sent last are kept so await can tell by identity when this send has reached
        // the SMS manager.
        ShadowSmsManager.TextSmsParams before = smsManager().getLastSentTextMessageParams();
        ((EditText) mMessager.findViewById(R.id.messageEditor)).setText(text);
        mMessager.findViewById(R.id.threadSendMessage).performClick();
        await(() -> smsManager().getLastSentTextMessageParams() != before);
        return smsManager().getLastSentTextMessageParams();
    }

    private EditText editor() {
        return (EditText) mMessager.findViewById(R.id.messageEditor);
    }

    private Dialog dialog(String tag) {
        DialogFragment f = (DialogFragment) mMessager.getSupportFragmentManager().findFragmentByTag(tag);
        return f == null ? null : f.getDialog();
    }

    /** A new message from Bob: the notification the phone shows for his thread. */
    private Notification notifyBob() throws Exception {
        // The earlier notification is cancelled first, so await sees the one posted by this call
        // and not a stale one.
        MaterialMessagingApp.getNotificationManager().cancel(mBob);
        NotificationManager.sInstance.sendMessageNotification(mBob, new java.util.HashSet<>(java.util.Collections.singleton(BOB)), "Hey", null);
        await(() -> shadowOf(MaterialMessagingApp.getNotificationManager()).getNotification(mBob) != null);
        return shadowOf(MaterialMessagingApp.getNotificationManager()).getNotification(mBob);
    }

    /** Answers yes in the confirmation dialog. */
    private void confirm() throws Exception {
        await(() -> confirmDialog() != null && confirmDialog().isShowing());
        ((AlertDialog) confirmDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);
    }

    private Dialog confirmDialog() {
        DialogFragment f = (DialogFragment) mMessager.getSupportFragmentManager().findFragmentByTag("ConfirmFragment");
        return f == null ? null : f.getDialog();
    }

    /** Taps the swatch of the colour picker that is showing. */
    private void pickSwatch(int index) throws Exception {
        // The colour picker is the dialog fragment tagged ColorPicker. The first child of its
        // custom view holds the swatches, indexed from 0.
        await(() -> picker() != null && picker().getDialog() != null && picker().getDialog().isShowing());
        ViewGroup custom = (ViewGroup) picker().getDialog().findViewById(android.R.id.custom);
        ((ViewGroup) custom.getChildAt(0)).getChildAt(index).performClick();
        idle(300);
    }

    private DialogFragment picker() {
        return (DialogFragment) mMessager.getSupportFragmentManager().findFragmentByTag("ColorPicker");
    }

    private int backgroundWidth() {
        Drawable shown = ((ImageView) mMessager.findViewById(R.id.threadBackground)).getDrawable();
        // This returns -1 when no bitmap background is shown, so it never equals the picture's
        // width of 40.
        return shown instanceof BitmapDrawable ? ((BitmapDrawable) shown).getBitmap().getWidth() : -1;
    }

    /** A 40 x 30 PNG in the app's cache, as a picker or another app hands it over. */
    private static File picture(String name) throws Exception {
        // The same name overwrites an earlier file, which keeps repeated calls in one test
        // harmless.
        File file = new File(TestPhone.app().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private ThreadFragment thread() {
        return mMessager.mThreadFragment;
    }

    private static ShadowSmsManager smsManager() {
        // The shadow records the parameters of the last text the app sent.
        return shadowOf(SmsManager.getDefault());
    }

    /** The bubble of the shown message with this text. */
    private View bubble(String text) {
        RecyclerView list = (RecyclerView) mMessager.findViewById(R.id.messageList);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView body = (TextView) list.getChildAt(i).findViewById(R.id.threadItemBody);
            // Only laid-out rows are searched. This returns null when no shown row has that text.
            if (body != null && text.equals(body.getText().toString())) return list.getChildAt(i).findViewById(R.id.threadItemBubble);
        }
        return null;
    }

    /** The message texts shown in the thread, top to bottom. */
    private List<String> bodies() {
        List<String> shown = new ArrayList<>();
        RecyclerView list = (RecyclerView) mMessager.findViewById(R.id.messageList);
        // The list is null while the thread view is absent, and the result is then an empty list.
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            TextView body = (TextView) list.getChildAt(i).findViewById(R.id.threadItemBody);
            if (body != null) shown.add(body.getText().toString());
        }
        return shown;
    }

    /**
     * The where clause must contain exactly one "?", which is bound to the thread id. This returns
     * 0 when the query yields no cursor.
     */
    private static int count(String where, int threadId) {
        try (Cursor c = TestPhone.app().getContentResolver().query(Uri.parse("content://sms"), new String[]{"_id"},
                where, new String[]{String.valueOf(threadId)}, null)) {
            return c == null ? 0 : c.getCount();
        }
    }

    /** Runs the main looper (and its clock) until the condition holds, for up to 10 s. */
    private static void await(Callable<Boolean> condition) throws Exception {
        // The deadline is 10 s of wall-clock time, not looper time. Each loop's idle(100) advances
        // the looper 100 ms but sleeps only 25 ms, so a timeout covers at most about 400 loops, or
        // 40 s of looper time.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            // The latest toast goes in the failure message, because the app often reports its
            // errors that way.
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out; toast: " + ShadowToast.getTextOfLatestToast());
            idle(100);
        }
    }

    private static void idle(long millis) throws InterruptedException {
        // idleFor moves the paused main looper's clock forward and runs whatever falls due. The
        // real sleep of a quarter of that time lets executor threads advance, so idle(100) sleeps
        // 25 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        Thread.sleep(millis / 4);
    }
}
