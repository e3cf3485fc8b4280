/*
 * Drives the Messager activity through Robolectric the way a launcher start would, on a phone
 * seeded with three SMS threads, and checks the conversation list end to end: the permission
 * request, row contents and order, pull to refresh, debounced search, multi-select delete, and the
 * global colour and background options. Each test builds the activity with start(), then
 * alternates user actions with later() or TestPhone.waitFor(), so that delayed main-looper tasks
 * and executor work have finished before rows() reads the list. setUp empties both singleton
 * caches, so no test sees threads loaded by an earlier one. tearDown walks the last started
 * activity down its lifecycle.
 */
package com.project.materialmessaging;

import static android.provider.Telephony.Sms.MESSAGE_TYPE_INBOX;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.project.materialmessaging.caches.ConversationsCache;
import com.project.materialmessaging.caches.ThreadCache;
import com.project.materialmessaging.fragments.ConversationsFragment;
import com.project.materialmessaging.fragments.classes.MessageThread;
import com.project.materialmessaging.utils.Preferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The conversation list as its user meets it from the launcher, on a phone holding three
 * conversations: start and permissions, the list, search, deleting, the global look.
 */
@RunWith(RobolectricTestRunner.class)
public class ConversationListTest {
    /**
     * Only ALICE is saved as a contact in setUp, so her row shows a name and the other two rows
     * show the bare number.
     */
    private static final String ALICE = "+15551230001", BOB = "+15551230002", CAROL = "+15551230003";
    /**
     * Expected rows in the "name|snippet|date" form that rows() builds. The dates follow from
     * setUp's timestamps: now - 3600000 ms is one hour, shown as "1 hr. ago", and now - 600000 ms
     * is ten minutes.
     */
    private static final String ALICE_ROW = "Alice|See you at noon?|1 hr. ago";
    private static final String BOB_ROW = BOB + "|The parcel arrived|10 min. ago";
    /**
     * Carol's message is stamped with now itself, so her row reads "0 min. ago" and sorts first.
     */
    private static final String CAROL_ROW = CAROL + "|Call me when you can|0 min. ago";

    /**
     * Set by start() so tearDown can close whatever activity the test built; it stays null if a
     * test never starts one.
     */
    private ActivityController<Messager> mController;
    /**
     * Thread ids returned by TestPhone.holdsSms, used for provider queries, preference keys and
     * background file names.
     */
    private long mAlice, mBob, mCarol;

    @Before
    public void setUp() {
        // Both caches are static singletons that outlive a test, so they are cleared before any
        // thread is seeded.
        ConversationsCache.sInstance.clear();
        ThreadCache.sInstance.clear();
        // A single clock reading for all three messages keeps the gaps exact at one hour, ten
        // minutes and zero.
        long now = System.currentTimeMillis();
        TestPhone.holdsContact("Alice", ALICE);
        mAlice = TestPhone.holdsSms(ALICE, "See you at noon?", MESSAGE_TYPE_INBOX, 1, now - 3600000);
        mBob = TestPhone.holdsSms(BOB, "The parcel arrived", MESSAGE_TYPE_INBOX, 1, now - 600000);
        mCarol = TestPhone.holdsSms(CAROL, "Call me when you can", MESSAGE_TYPE_INBOX, 0, now);
    }

    @After
    public void tearDown() {
        // The null check covers tests that never started an activity.
        if (mController != null) mController.pause().stop().destroy();
    }

    private Messager start() {
        // setup() takes the activity through create, start, resume and visible in one call.
        mController = Robolectric.buildActivity(Messager.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        // Runs the background work the activity queued while starting, before any test reads its
        // views.
        TestPhone.idle();
        return mController.get();
    }

    /** Lets time pass on the main looper (debounces, staged refresh), then the executors' work. */
    private static void later(long millis) {
        // idleFor moves the paused main looper's clock forward and runs every task due by then;
        // TestPhone.idle then runs whatever those tasks handed to the executors.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        TestPhone.idle();
    }

    /** What the list shows, top to bottom, one "name|snippet|date" per row. */
    private static List<String> rows(RecyclerView list) {
        // The array is sized from the adapter rather than the laid-out children, so rows that are
        // not on screen stay null while the list size still equals the item count.
        String[] rows = new String[list.getAdapter().getItemCount()];
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            int position = list.getChildAdapterPosition(row);
            // A child that is being animated away can report NO_POSITION (-1) or a stale position;
            // skipping it keeps the index inside the array.
            if (position < 0 || position >= rows.length) continue;
            rows[position] = text(row, R.id.conversation_name) + "|" + text(row, R.id.conversation_snippet)
                    + "|" + text(row, R.id.conversation_date);
        }
        // Arrays.asList returns a fixed-size view, and it equals another list only when every row
        // matches in order.
        return Arrays.asList(rows);
    }

    private static String text(View row, int id) {
        // Each id must name a TextView in the row layout, or this cast fails.
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static View row(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition returns null for a position that is not laid out, so
        // callers pass only positions that are on screen.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Taps an item of the toolbar's menu (or of one of its submenus). */
    private static void tapMenu(Messager messager, int id) {
        // performIdentifierAction returns false when no enabled item carries the id, so the assert
        // fails at once if an item is hidden or its id changes.
        assertTrue(messager.mToolbar.getMenu().performIdentifierAction(id, 0));
        TestPhone.idle();
    }

    /** Taps the search item and answers its search field. */
    private static SearchView openSearch(Messager messager) {
        tapMenu(messager, R.id.action_search_conversations);
        // The action view exists only after tapMenu has expanded the search item.
        return (SearchView) MenuItemCompat.getActionView(
                messager.mToolbar.getMenu().findItem(R.id.action_search_conversations));
    }

    private static AlertDialog dialog(Messager messager, Class<?> type) {
        // The dialog is found through the fragment tag equal to its class's simple name; an
        // assertion failure names the dialog that did not appear.
        DialogFragment fragment = (DialogFragment) messager.getSupportFragmentManager()
                .findFragmentByTag(type.getSimpleName());
        assertNotNull(type.getSimpleName() + " shown", fragment);
        return (AlertDialog) fragment.getDialog();
    }

    private static void confirm(Messager messager, Class<?> type) {
        // After the positive button is clicked, idling runs the work the confirmed action starts.
        dialog(messager, type).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestPhone.idle();
    }

    private static int count(String uri, String where, long threadId) {
        // A single ? placeholder is filled with the thread id; try-with-resources closes the
        // cursor even when the count fails.
        try (Cursor cursor = TestPhone.app().getContentResolver().query(Uri.parse(uri), null, where,
                new String[]{String.valueOf(threadId)}, null)) {
            return cursor.getCount();
        }
    }

    private static SharedPreferences prefs() {
        // Reads the same SharedPreferences object the app writes to, so the app's writes are
        // visible to the assertions without reloading.
        return Preferences.sInstance.prefs;
    }

    // --- what the user does ---

    @Test
    public void startAsksForPermissionsAndLoadsTheListOnceTheyAreGranted() throws Exception {
        // This test does not call grantAll() first, so the app must ask for permissions.
        final Messager messager = start();
        ShadowActivity.PermissionsRequest request = shadowOf(messager).getLastRequestedPermission();
        // The request code must be 55, because onRequestPermissionsResult is answered with that
        // same code below.
        assertEquals(55, request.requestCode);
        assertTrue(Arrays.asList(request.requestedPermissions).contains(android.Manifest.permission.READ_SMS));
        // Without permissions, the list must stay empty rather than half loaded.
        assertEquals(0, messager.mConversationsFragment.mList.getAdapter().getItemCount());

        TestPhone.grantAll();
        // A new int[] is all zeros, and 0 is PERMISSION_GRANTED, so every requested permission is
        // answered as granted.
        messager.onRequestPermissionsResult(55, request.requestedPermissions, new int[request.requestedPermissions.length]);
        assertTrue(TestPhone.waitFor(() -> rows(messager.mConversationsFragment.mList).size() == 3));
    }

    @Test
    public void listShowsOneRowPerThreadNewestFirstAndPullToRefreshReloadsIt() throws Exception {
        TestPhone.grantAll();
        Messager messager = start();
        final RecyclerView list = messager.mConversationsFragment.mList;
        // Newest first: Carol (now), Bob (10 minutes ago), Alice (1 hour ago).
        assertEquals(Arrays.asList(CAROL_ROW, BOB_ROW, ALICE_ROW), rows(list));
        // Each row shows its conversation's picture (colour and initial) once drawn.
        assertTrue(TestPhone.waitFor(() -> ConversationsCache.sInstance.get((int) mAlice).conversationImage != null
                && ((ImageView) row(list, 2).findViewById(R.id.conversation_image)).getDrawable()
                == ConversationsCache.sInstance.get((int) mAlice).conversationImage));

        // Bob is saved as a contact meanwhile; the names are read again on a pull to refresh.
        TestPhone.holdsContact("Bob", BOB);
        // Calls the refresh callback directly, as a pull gesture would.
        messager.mConversationsFragment.onRefresh();
        // 1500 ms gives the refresh's delayed main-looper steps time to run before the executors
        // are idled.
        later(1500);
        assertTrue(TestPhone.waitFor(() -> rows(list).contains("Bob|The parcel arrived|10 min. ago")));
        // A refresh must replace the rows, not add to them, so there are still three.
        assertEquals(3, rows(list).size());
    }

    @Test
    public void searchListsTheMatchingThreadsAndPickingOneOpensIt() throws Exception {
        TestPhone.grantAll();
        final Messager messager = start();
        final ConversationsFragment fragment = messager.mConversationsFragment;
        // false sets the text without submitting it, so the result relies on the query-change path
        // alone.
        openSearch(messager).setQuery("parcel", false);
        // 500 ms is longer than the typing pause the search waits for.
        later(500);
        assertTrue(TestPhone.waitFor(() -> rows(fragment.mSearchList).equals(Arrays.asList(BOB_ROW))));

        // Row 0 is the only match, Bob's thread.
        row(fragment.mSearchList, 0).performClick();
        later(1000);
        // The thread fragment must show the picked thread, matched by id against the value seeded
        // in setUp.
        assertTrue(TestPhone.waitFor(() -> messager.isThreadShowing() && messager.mThreadFragment.mThread.id == mBob));
    }

    @Test
    public void deletingSelectedConversationsAfterConfirmingRemovesThem() throws Exception {
        TestPhone.grantAll();
        Messager messager = start();
        final RecyclerView list = messager.mConversationsFragment.mList;
        // Turns on selection mode; taps on rows then select them instead of opening them.
        tapMenu(messager, R.id.action_multiselect_id);
        // Nothing selected yet: delete only says so.
        tapMenu(messager, R.id.action_delete_selected_conversations_id);
        // 20 ms lets the posted toast show before it is read.
        later(20);
        assertEquals(messager.getString(R.string.msgAllow), ShadowToast.getTextOfLatestToast());
        // Rows 0 and 1 are Carol and Bob (newest first), the two threads to delete.
        row(list, 0).performClick();
        later(20);
        row(list, 1).performClick();
        later(20);
        tapMenu(messager, R.id.action_delete_selected_conversations_id);
        // Nothing is removed until the confirmation's positive button is pressed.
        confirm(messager, com.project.materialmessaging.fragments.ConfirmFragment.class);

        assertTrue(TestPhone.waitFor(() -> rows(list).equals(Arrays.asList(ALICE_ROW))));
        // The messages must be gone from the SMS provider itself, not only from the list.
        assertEquals(0, count("content://sms", "thread_id = ?", mCarol));
        assertEquals(0, count("content://sms", "thread_id = ?", mBob));
        // Alice's single message survives untouched.
        assertEquals(1, count("content://sms", "thread_id = ?", mAlice));
    }

    @Test
    public void theOverflowsNewMessageOpensCompose() throws Exception {
        TestPhone.grantAll();
        final Messager messager = start();
        tapMenu(messager, R.id.action_add_new_conversation_id);
        later(600);
        // A new message opens an unsaved TEMP_THREAD rather than an existing thread.
        assertTrue(TestPhone.waitFor(() -> messager.isThreadShowing()
                && messager.mThreadFragment.mThread.type == MessageThread.Type.TEMP_THREAD));
    }

    @Test
    public void globalLookColoursBackgroundRemoveAndReset() throws Exception {
        TestPhone.grantAll();
        final Messager messager = start();
        long[] threads = {mAlice, mBob, mCarol};

        // The colour item has no submenu; the bubble colour is a separate menu item.
        assertFalse(messager.mToolbar.getMenu().findItem(R.id.action_color_picker_id).hasSubMenu());  // no bubble submenu with it
        tapMenu(messager, R.id.action_color_picker_id);
        swatch(messager, "#CDDC39").performClick();
        TestPhone.idle();
        // The colour chosen from the list's picker is written under THREAD_COLOR<id> for every
        // thread; 0xFFCDDC39 is "#CDDC39" with full alpha.
        for (long id : threads) assertEquals(0xFFCDDC39, prefs().getInt("THREAD_COLOR" + id, 0));

        tapMenu(messager, R.id.action_color_picker_bubble_id);
        swatch(messager, "#FF9800").performClick();
        TestPhone.idle();
        // The bubble colour is one global key, not one key per thread.
        assertEquals(0xFFFF9800, prefs().getInt("GLOBAL_BUBBLE_COLOR", 0));

        // Background: a pick that cannot be read says so and stops the progress.
        tapMenu(messager, R.id.action_set_global_background_id);
        ShadowActivity.IntentForResult gallery = shadowOf(messager).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
        // The file does not exist yet, so the first pick cannot be read.
        File picked = new File(messager.getCacheDir(), "picked.jpg");
        shadowOf(messager).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        String error = messager.getString(R.string.error_attempting_to_scale_image);
        // Both the error toast and the hidden progress view are required, so a failed read may not
        // leave the spinner running.
        assertTrue(TestPhone.waitFor(() -> error.equals(ShadowToast.getTextOfLatestToast()) && messager.mProgress.getVisibility() == View.GONE));

        // Then the gallery's pick, then the crop's output, end up as every thread's.
        tapMenu(messager, R.id.action_set_global_background_id);
        gallery = shadowOf(messager).getNextStartedActivityForResult();
        // The same path now holds a real 40x60 JPEG, which the app can read and pass on to the
        // crop screen.
        try (FileOutputStream out = new FileOutputStream(picked)) {
            android.graphics.Bitmap.createBitmap(40, 60, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(messager).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        final ShadowActivity shadow = shadowOf(messager);
        final ShadowActivity.IntentForResult[] crop = new ShadowActivity.IntentForResult[1];
        // Assigning inside the lambda keeps the intent once it shows up; a one-element array is
        // used because a lambda can capture only effectively final locals.
        assertTrue(TestPhone.waitFor(() -> (crop[0] = shadow.getNextStartedActivityForResult()) != null));
        Intent cropIntent = crop[0].intent;
        assertEquals(com.soundcloud.android.crop.CropImageActivity.class.getName(), cropIntent.getComponent().getClassName());
        // The crop result is read from temp_global in the files directory; its 3 bytes make each
        // copy easy to recognise by length.
        try (FileOutputStream out = new FileOutputStream(new File(messager.getFilesDir(), "temp_global"))) {
            out.write(new byte[]{1, 2, 3});
        }
        shadowOf(messager).receiveResult(cropIntent, Activity.RESULT_OK, new Intent());
        for (final long id : threads) {
            // Each thread's "backround<id>" file must receive those same 3 bytes.
            assertTrue(TestPhone.waitFor(() -> new File(messager.getFilesDir(), "backround" + id).length() == 3));
        }

        tapMenu(messager, R.id.action_remove_global_background_id);
        // Removing the background deletes the file of every thread.
        for (final long id : threads) {
            assertTrue(TestPhone.waitFor(() -> !new File(messager.getFilesDir(), "backround" + id).exists()));
        }

        tapMenu(messager, R.id.reset_global_id);
        confirm(messager, com.project.materialmessaging.fragments.GlobalOptionsDialog.class);
        // Colours go back to each conversation's own (random) colour, bubbles to the default.
        for (final long id : threads) {
            // The default is the old global colour, so a key that was deleted rather than
            // rewritten with a new colour also fails.
            assertTrue(TestPhone.waitFor(() -> prefs().getInt("THREAD_COLOR" + id, 0xFFCDDC39) != 0xFFCDDC39));
        }
        // The bubble key is removed, not set to some default value.
        assertFalse(prefs().contains("GLOBAL_BUBBLE_COLOR"));
    }

    private static View swatch(Messager messager, String colour) {
        ArrayList<View> found = new ArrayList<>();
        // FIND_VIEWS_WITH_CONTENT_DESCRIPTION matches descriptions that contain the text, ignoring
        // case, so the assert below requires the hex string to single out one swatch.
        dialog(messager, com.project.materialmessaging.fragments.ColorPicker.class).getWindow().getDecorView()
                .findViewsWithText(found, colour, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        assertEquals(1, found.size());
        return found.get(0);
    }

    // --- the rules they rest on ---

    @Test
    public void refusedPermissionsExplainWhyAndANonDefaultAppSaysSo() throws Exception {
        // Started without grantAll(), so the permissions can be refused.
        Messager messager = start();
        ShadowActivity.PermissionsRequest request = shadowOf(messager).getLastRequestedPermission();
        int[] refused = new int[request.requestedPermissions.length];
        // -1 is PERMISSION_DENIED for every requested permission.
        Arrays.fill(refused, -1);
        messager.onRequestPermissionsResult(55, request.requestedPermissions, refused);
        TestPhone.idle();
        // Called only for its assertion that the explanation dialog is showing.
        dialog(messager, com.project.materialmessaging.fragments.NotEnoughPermissionsDialog.class);
        // The first activity is closed here; start() then replaces mController, and tearDown
        // closes the second activity.
        mController.pause().stop().destroy();

        // Granted now, but another app is the default SMS app: a new message is refused with a notice.
        TestPhone.grantAll();
        // Some other package now holds the default SMS role, while the permissions stay granted.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.other.sms");
        messager = start();
        messager.findViewById(R.id.add_new_message).performClick();
        later(600);
        final String notice = messager.getString(R.string.want_to_be_default);
        assertTrue(TestPhone.waitFor(() -> notice.equals(ShadowToast.getTextOfLatestToast())));
        // The compose screen must stay closed after the notice.
        assertFalse(messager.isThreadShowing());
    }

    @Test
    public void searchWaitsForTypingToPauseAndDropsTheEarlierQuery() throws Exception {
        TestPhone.grantAll();
        final Messager messager = start();
        final ConversationsFragment fragment = messager.mConversationsFragment;
        SearchView search = openSearch(messager);
        // "parcel" is typed at 0 ms and replaced by "noon" at 300 ms.
        search.setQuery("parcel", false);
        later(300);
        search.setQuery("noon", false);
        later(300);
        // At 600 ms there are still no results: the first query was dropped, and "noon" has waited
        // only 300 ms. The other search test shows results after 500 ms, so the pause lies between
        // those two times.
        assertEquals(0, fragment.mSearchList.getAdapter().getItemCount());
        later(300);
        // At 900 ms "noon" has waited 600 ms, and only Alice's thread matches.
        assertTrue(TestPhone.waitFor(() -> rows(fragment.mSearchList).equals(Arrays.asList(ALICE_ROW))));
    }

    @Test
    public void randomizeGivesEveryConversationANewColour() throws Exception {
        TestPhone.grantAll();
        Messager messager = start();
        final long[] threads = {mAlice, mBob, mCarol};
        // commit() writes synchronously, so all three threads are black before the menu is used.
        for (long id : threads) prefs().edit().putInt("THREAD_COLOR" + id, 0xFF000000).commit();

        tapMenu(messager, R.id.action_randomize_id);
        confirm(messager, com.project.materialmessaging.fragments.ConfirmFragment.class);
        for (final long id : threads) {
            // The default equals the black value, so a deleted key fails just as an unchanged
            // colour does.
            assertTrue(TestPhone.waitFor(() -> prefs().getInt("THREAD_COLOR" + id, 0xFF000000) != 0xFF000000));
        }
    }
}
