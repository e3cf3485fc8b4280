/*
 * Robolectric tests that drive Messager's settings drawer and check three things for each row: the
 * switch or spinner state, the value read back from Preferences.sInstance, and the visible effect
 * in the list, widget, notifications or a new message. Each test calls openDrawer first, because
 * it creates the activity into mController; tap, settle, listDivider and suggestionsFor all read
 * that field and fail with a null pointer before it is set. Rows apply their toggles in posted
 * steps, and theme and font changes recreate the activity, so every check is preceded by settle or
 * waitFor. Views are always looked up again through mController.get() after a recreation.
 */
package com.project.materialmessaging;

import static android.provider.Telephony.Sms.MESSAGE_TYPE_INBOX;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v7.widget.RecyclerView;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.view.View;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RemoteViewsService;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.ex.chips.BaseRecipientAdapter;
import com.project.materialmessaging.managers.SimManager;
import com.project.materialmessaging.managers.TypefaceManager;
import com.project.materialmessaging.utils.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The settings drawer of Messager: rows show, store and apply their values. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Filled lazily by openDrawer. JUnit builds a new instance for each test, so each test starts
     * its own activity. After a recreation get() returns the new Messager, which is why no test
     * keeps an activity reference across a theme or font change.
     */
    private ActivityController<Messager> mController;

    /** Starts Messager from the launcher and opens the drawer from the overflow's settings item. */
    private View openDrawer() {
        // Only the first call builds the activity. Later calls reuse the running (possibly
        // recreated) one and only reopen the drawer, which yields the drawer view of the current
        // activity.
        if (mController == null) {
            // Permissions and the default SMS package must be in place before setup, so the
            // activity's start-up sees them.
            TestPhone.grantAll();
            mController = Robolectric.buildActivity(Messager.class,
                    new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
            TestPhone.idle();
        }
        Messager messager = mController.get();
        // clickMenuItem answers whether the activity handled the item, so the assert fails if the
        // settings item does nothing.
        assertTrue(shadowOf(messager).clickMenuItem(R.id.action_settings_id));
        settle();
        // The check needs settle first, because the drawer only reaches its open state over
        // several scroll frames.
        assertTrue(messager.mDrawerLayout.isDrawerOpen(GravityCompat.START));
        return messager.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
    }

    /** Taps a row, waits for its posted toggle, and answers whether its switch is on. */
    private boolean tap(View drawer, int container, int toggle) {
        // The container is clicked, not the switch. Its toggle is posted, so reading isChecked
        // before settle would return the old state.
        drawer.findViewById(container).performClick();
        settle();
        return ((Checkable) drawer.findViewById(toggle)).isChecked();
    }

    /**
     * Lets the rows' posted toggles and the activity's recreation run, and the drawer slide (the
     * drawer moves on draw frames, which run here as computeScroll calls).
     */
    private void settle() {
        // Thirty rounds of 20 ms give 600 ms of looper time. Each round calls computeScroll on the
        // activity current at that moment, because a recreation can replace it midway.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            mController.get().mDrawerLayout.computeScroll();
        }
        // Real-time idle afterwards lets background work started by the posted steps finish.
        TestPhone.idle();
    }

    private static String text(View drawer, int id) {
        return ((TextView) drawer.findViewById(id)).getText().toString();
    }

    @Test
    public void drawerRowsStoreTheirValueAndTakeEffect() throws Exception {
        // One inbox message gives the conversation list exactly one row, which later checks wait
        // for.
        TestPhone.holdsSms("5550001", "See you", MESSAGE_TYPE_INBOX, 1, System.currentTimeMillis());
        View drawer = openDrawer();

        // A switch with dependants: delivery reports enable the toast and notification rows.
        assertFalse(drawer.findViewById(R.id.delivery_toast_container).isEnabled());
        assertTrue(tap(drawer, R.id.delivery_reports_container, R.id.delivery_reports_switch));
        assertTrue(Preferences.sInstance.getDeliveryReports());
        assertEquals(mController.get().getString(R.string.settings_delivery_on), text(drawer, R.id.delivery_reports_text));
        assertTrue(drawer.findViewById(R.id.delivery_toast_container).isEnabled());
        assertTrue(drawer.findViewById(R.id.delivery_notification_switch).isEnabled());

        // The preview notification plays the default sound until silence is picked in the ringtone row.
        NotificationManager notifications = TestPhone.app().getSystemService(NotificationManager.class);
        // Each preview click posts a notification, and get(0) reads the first of those recorded.
        drawer.findViewById(R.id.preview_notification).performClick();
        assertNotNull(shadowOf(notifications).getAllNotifications().get(0).sound);
        // The ringtone row starts an activity for result. The test answers it with RESULT_OK and
        // an empty intent, after which the preview carries no sound.
        drawer.findViewById(R.id.default_ringtone).performClick();
        Intent picker = shadowOf(mController.get()).getNextStartedActivityForResult().intent;
        shadowOf(mController.get()).receiveResult(picker, Activity.RESULT_OK, new Intent());
        drawer.findViewById(R.id.preview_notification).performClick();
        assertNull(shadowOf(notifications).getAllNotifications().get(0).sound);

        // Sound off: the drawer's preview notification still vibrates but plays no sound.
        assertFalse(tap(drawer, R.id.notifications_sound_container, R.id.notifications_sound_switch));
        // The switch starts on, so one tap turns the sound off.
        assertFalse(Preferences.sInstance.getNotificationsSoundEnabled());
        drawer.findViewById(R.id.preview_notification).performClick();
        // defaults equal to DEFAULT_VIBRATE alone means the DEFAULT_SOUND bit is not set.
        assertEquals(Notification.DEFAULT_VIBRATE, shadowOf(notifications).getAllNotifications().get(0).defaults);

        // The signature typed in the drawer is what a thread without its own signature appends.
        ((EditText) drawer.findViewById(R.id.default_signature)).setText("-- Ann");
        // Thread 7 has no signature of its own, so the lookup falls back to the drawer's default.
        // It is read right after setText, with no settle.
        assertEquals("-- Ann", Preferences.sInstance.getThreadSpecificSignature(7));

        // The legal row opens an alert dialog; the test identifies it by its title.
        drawer.findViewById(R.id.legal).performClick();
        assertEquals(mController.get().getString(R.string.messager_legal_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        // Rows of the list are drawn without the date from the next drawing on (the recreation).
        assertFalse(tap(drawer, R.id.conversation_date_container, R.id.conversation_date_switch));

        // A spinner that recreates the activity: the theme.
        Messager before = mController.get();
        ((Spinner) drawer.findViewById(R.id.theme_spinner)).setSelection(Preferences.Theme.TEAL.ordinal());
        // Settling lets the selection be stored and the activity be recreated.
        settle();
        assertEquals(Preferences.Theme.TEAL, Preferences.sInstance.getTheme());
        // A different instance proves the theme change recreated the activity.
        assertTrue(mController.get() != before);
        assertEquals(R.style.Messaging_Teal_Light, (int) shadowOf(mController.get()).callGetThemeResId());

        // The date switch was turned off before the recreation, so rows of the new list should
        // hide the date.
        RecyclerView list = mController.get().mConversationsFragment.mList;
        // The list loads asynchronously; one row is expected from the single SMS.
        assertTrue(TestPhone.waitFor(() -> list.getChildCount() == 1));
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.conversation_date).getVisibility());

        // Font size and font: after their recreations the list's names and the editor show them.
        float nameSize = ((TextView) list.getChildAt(0).findViewById(R.id.conversation_name)).getTextSize();
        ((Spinner) openDrawer().findViewById(R.id.font_size_spinner)).setSelection(Preferences.TextSizeType.LARGEST.ordinal());
        // Each spinner change recreates the activity, so the next openDrawer is needed to reach
        // the new drawer's font spinner.
        settle();
        ((Spinner) openDrawer().findViewById(R.id.font_spinner)).setSelection(Preferences.FontType.SANS_LIGHT.ordinal());
        settle();
        RecyclerView redrawn = mController.get().mConversationsFragment.mList;
        assertTrue(TestPhone.waitFor(() -> redrawn.getChildCount() == 1));
        TextView name = (TextView) redrawn.getChildAt(0).findViewById(R.id.conversation_name);
        // LARGEST scales text by 1.3 against the size read before. For example a 40 px name
        // becomes 52 px, and 0.5 px allows for rounding.
        assertEquals(nameSize * 1.3f, name.getTextSize(), 0.5f);
        Typeface thin = TypefaceManager.sInstance.getTypeface(Preferences.FontType.SANS_LIGHT);
        // Requiring thin to differ from DEFAULT keeps the identity check from passing when no font
        // was applied.
        assertTrue(thin != Typeface.DEFAULT && name.getTypeface() == thin);
        assertTrue(((TextView) mController.get().findViewById(R.id.messageEditor)).getTypeface() == thin);

        // The new drawer shows the stored values.
        drawer = openDrawer();
        // The reopened drawer belongs to the recreated activity and must read its values back from
        // the stored preferences.
        assertEquals(Preferences.Theme.TEAL.ordinal(),
                ((Spinner) drawer.findViewById(R.id.theme_spinner)).getSelectedItemPosition());
        assertTrue(((Checkable) drawer.findViewById(R.id.delivery_reports_switch)).isChecked());
        assertEquals("-- Ann", text(drawer, R.id.default_signature));
    }

    @Test
    public void dependantRowsFollowTheirSwitchAndRepeatIsBlockedAtopLockscreen() {
        View drawer = openDrawer();
        // No subscriptions are set in this test, so the SIM row stays hidden.
        assertEquals(View.GONE, drawer.findViewById(R.id.sim_container).getVisibility()); // no SIM
        // Every row that depends on the main notifications switch; all are enabled by default.
        int[] notificationRows = {R.id.notifications_sound_container, R.id.notifications_vibration_container,
                R.id.repeat_container, R.id.privacy_mode_container, R.id.wake_screen_container,
                R.id.default_vibration_pattern_container, R.id.default_ringtone, R.id.default_led_color,
                R.id.preview_notification};
        assertFalse(tap(drawer, R.id.notifications_container, R.id.notifications_switch));
        assertFalse(Preferences.sInstance.getNotificationsEnabled());
        // Turning notifications off must disable each dependent row, and turning it on again
        // re-enables them.
        for (int row : notificationRows) assertFalse(drawer.findViewById(row).isEnabled());
        assertTrue(tap(drawer, R.id.notifications_container, R.id.notifications_switch));
        for (int row : notificationRows) assertTrue(drawer.findViewById(row).isEnabled());

        // "Atop lock screen" is usable only with the quick-reply popup.
        assertFalse(drawer.findViewById(R.id.atop_lockscreen_container).isEnabled());
        // Quick-reply popups start off, which is why atop-lockscreen begins disabled.
        assertTrue(tap(drawer, R.id.quick_reply_popups_container, R.id.quick_reply_popups_switch));
        assertTrue(drawer.findViewById(R.id.atop_lockscreen_container).isEnabled());
        assertTrue(tap(drawer, R.id.atop_lockscreen_container, R.id.atop_lockscreen_switch));
        assertTrue(Preferences.sInstance.atopLockscreen());

        // While it is on, turning repeat on is undone and explained.
        tap(drawer, R.id.repeat_container, R.id.repeat_switch);
        // An extra settle gives the posted undo time to turn the repeat switch back off after the
        // tap.
        settle();
        assertFalse(((Checkable) drawer.findViewById(R.id.repeat_switch)).isChecked());
        assertFalse(Preferences.sInstance.repeatNotifications());
        assertEquals(TestPhone.app().getString(R.string.repeat_notifications_pro_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Turning atop-lockscreen off lifts the block, so the next tap on repeat stays on.
        tap(drawer, R.id.atop_lockscreen_container, R.id.atop_lockscreen_switch);
        assertTrue(tap(drawer, R.id.repeat_container, R.id.repeat_switch));
        assertTrue(Preferences.sInstance.repeatNotifications());
    }

    @Test
    public void simSelectorShowsWithTwoSimsAndChoosesTheSendingSim() {
        // Two subscriptions with ids 11 and 12, in slots 0 and 1.
        SubscriptionInfo first = SubscriptionInfoBuilder.newBuilder().setId(11).setSimSlotIndex(0).buildSubscriptionInfo();
        SubscriptionInfo second = SubscriptionInfoBuilder.newBuilder().setId(12).setSimSlotIndex(1).buildSubscriptionInfo();
        SubscriptionManager subscriptions = TestPhone.app().getSystemService(SubscriptionManager.class);
        shadowOf(subscriptions).setActiveSubscriptionInfoList(Arrays.asList(first, second));
        View drawer = openDrawer();
        assertEquals(View.VISIBLE, drawer.findViewById(R.id.sim_container).getVisibility());
        Spinner sims = (Spinner) drawer.findViewById(R.id.sim_spinner);
        assertEquals(2, sims.getCount());
        // Position 1 is the second SIM, so the stored index is 1 and the SMS manager must use
        // subscription 12.
        sims.setSelection(1);
        settle();
        assertEquals(1, Preferences.sInstance.getSelectedSimIndex(TestPhone.app()));
        assertEquals(12, SimManager.sInstance.getSmsManager().getSubscriptionId());
    }

    /** The widget's first row, as the launcher draws it from the widget's service. */
    private static View widgetRow() {
        // A fresh service and factory on each call, so every call reflects the current
        // preferences.
        RemoteViewsService.RemoteViewsFactory rows = Robolectric.buildService(MmsWidgetService.class).create().get()
                .onGetViewFactory(new Intent(TestPhone.app(), MmsWidgetService.class));
        // onDataSetChanged loads the rows; getViewAt(0) depends on it.
        rows.onDataSetChanged();
        // apply inflates the RemoteViews into real views, so findViewById can be used on the row.
        return rows.getViewAt(0).apply(TestPhone.app(), new FrameLayout(TestPhone.app()));
    }

    private int listDivider() {
        // Reads the list of the current activity, since a recreation replaces it.
        RecyclerView list = mController.get().mConversationsFragment.mList;
        return list.getChildAt(0).findViewById(R.id.conversation_divider).getVisibility();
    }

    @Test
    public void listDividersAndFontSizeShowInTheListAndTheWidgetRows() throws Exception {
        TestPhone.holdsSms("5550001", "See you", MESSAGE_TYPE_INBOX, 1, System.currentTimeMillis());
        View drawer = openDrawer();
        // The list fills asynchronously; the divider checks need its single row.
        assertTrue(TestPhone.waitFor(() -> mController.get().mConversationsFragment.mList.getChildCount() == 1));
        assertEquals(View.VISIBLE, listDivider());
        assertEquals(View.VISIBLE, widgetRow().findViewById(R.id.widget_item_divider).getVisibility());

        // Dividers start shown, so this tap hides them in both the list and the widget.
        assertFalse(tap(drawer, R.id.conversation_list_dividers_container, R.id.conversation_list_dividers_switch));
        assertEquals(View.GONE, listDivider());
        assertEquals(View.GONE, widgetRow().findViewById(R.id.widget_item_divider).getVisibility());
        assertTrue(tap(drawer, R.id.conversation_list_dividers_container, R.id.conversation_list_dividers_switch));
        assertEquals(View.VISIBLE, listDivider());
        assertEquals(View.VISIBLE, widgetRow().findViewById(R.id.widget_item_divider).getVisibility());

        // The widget's name size before the change, used as the 1.3 baseline below.
        float size = ((TextView) widgetRow().findViewById(R.id.widget_item_name)).getTextSize();
        ((Spinner) drawer.findViewById(R.id.font_size_spinner)).setSelection(Preferences.TextSizeType.LARGEST.ordinal());
        settle();
        assertEquals(size * 1.3f, ((TextView) widgetRow().findViewById(R.id.widget_item_name)).getTextSize(), 0.5f);
    }

    /** Opens a new message from the list's button, types into its recipients and answers the suggested numbers. */
    private List<String> suggestionsFor(String typed) throws Exception {
        Messager messager = mController.get();
        // Each call opens a new message from the list's button, so it can be called again after a
        // drawer change.
        messager.findViewById(R.id.add_new_message).performClick();
        settle();
        assertTrue(TestPhone.waitFor(() -> messager.mChipsContainer.getVisibility() == View.VISIBLE));
        // Clearing first keeps the second call's text from joining the first call's text.
        messager.mChips.setText("");
        messager.mChips.append(typed);
        BaseRecipientAdapter adapter = (BaseRecipientAdapter) messager.mChips.getAdapter();
        // Suggestions are filled asynchronously; the wait ends at the first non-empty result.
        assertTrue(TestPhone.waitFor(() -> adapter.getCount() > 0));
        List<String> numbers = new ArrayList<>();
        // Destinations are collected in the adapter's order, which the tests compare as an exact
        // list.
        for (int i = 0; i < adapter.getCount(); i++) numbers.add(adapter.getItem(i).getDestination());
        return numbers;
    }

    @Test
    public void mobileOnlySettingLimitsTheNextNewMessagesSuggestions() throws Exception {
        // One contact with a value under "number" and another under "home_number".
        ContentValues ann = new ContentValues();
        ann.put("display_name", "Ann Lee");
        ann.put("number", "+15550000001");
        ann.put("home_number", "+15550000002");
        TestPhone.holdsContact(ann);
        View drawer = openDrawer();
        assertEquals(Arrays.asList("+15550000001", "+15550000002"), suggestionsFor("Ann"));
        assertTrue(tap(drawer, R.id.new_message_mobile_only_container, R.id.new_message_mobile_only_switch));
        // With mobile-only on, only the value put under "number" is still suggested.
        assertEquals(Arrays.asList("+15550000001"), suggestionsFor("Ann"));
    }

    @Test
    public void quickSendNotificationFollowsItsSwitchAndOpensANewMessage() throws Exception {
        NotificationManager notifications = TestPhone.app().getSystemService(NotificationManager.class);
        View drawer = openDrawer();
        // Turning the switch on posts exactly one notification, which the ongoing flag pins.
        assertTrue(tap(drawer, R.id.quick_send_container, R.id.quick_send_switch));
        List<Notification> shown = shadowOf(notifications).getAllNotifications();
        assertEquals(1, shown.size());
        assertTrue((shown.get(0).flags & Notification.FLAG_ONGOING_EVENT) != 0);

        // Messager is single-task: the tap hands the running one the notification's intent.
        mController.newIntent(shadowOf(shown.get(0).contentIntent).getSavedIntent());
        settle();
        // A visible recipients container shows that a new message was opened.
        assertTrue(TestPhone.waitFor(() -> mController.get().mChipsContainer.getVisibility() == View.VISIBLE));

        assertFalse(tap(drawer, R.id.quick_send_container, R.id.quick_send_switch));
        // Turning the switch off removes the notification, leaving none.
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
    }
}
