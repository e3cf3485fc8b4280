/*
 * Drawer screen of app settings. Each row reads its value from Preferences.sInstance, shows it on
 * a switch, spinner or text field, and writes the user's changes back to that same singleton.
 * onAttach captures the host activity, onCreateView binds the views, and onActivityCreated then
 * runs one init method per row. Some rows are enabled only while a parent setting is on, so the
 * parent's switch listener stores the new value and then re-runs the child's init method. The
 * master notifications row is also refreshed in onResume and, while the fragment is resumed,
 * whenever that flag changes in the shared preferences.
 */
package com.project.materialmessaging.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.telephony.SubscriptionManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.project.materialmessaging.Messager;
import com.project.materialmessaging.R;
import com.project.materialmessaging.classes.ArrayAdapter;
import com.project.materialmessaging.managers.NotificationManager;
import com.project.materialmessaging.utils.ArrayAdapterBuilder;
import com.project.materialmessaging.utils.Preferences;
import com.project.materialmessaging.utils.WidgetUtils;

/**
 * The fragment is its own shared-preference listener. It is registered only between onResume and
 * onPause, so it can react only while the screen is in the foreground.
 */
public class NavigationDrawerFragment extends Fragment implements
        SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Request code passed to startActivityForResult by the default ringtone row. onActivityResult
     * compares against this value, so any other picker this fragment starts needs a different
     * code.
     */
    final static private int RINGTONE_PICKER = 0;
    @InjectView(R.id.settings_scroll) ScrollView mSettingsScrollView;
    @InjectView(R.id.sim_container) LinearLayout mSimSelectorContainer;
    @InjectView(R.id.sim_spinner) Spinner mSimSpinner;
    @InjectView(R.id.theme_container) LinearLayout mAppThemeContainer;
    @InjectView(R.id.theme_spinner) Spinner mThemeSpinner;
    @InjectView(R.id.app_tint_container) LinearLayout mAppTintContainer;
    @InjectView(R.id.app_tint_spinner) Spinner mAppTintSpinner;
    @InjectView(R.id.font_type_container) LinearLayout mFontTypeContainer;
    @InjectView(R.id.font_spinner) Spinner mFontSpinner;
    @InjectView(R.id.font_size_container) LinearLayout mFontSizeContainer;
    @InjectView(R.id.font_size_spinner) Spinner mFontSizeSpinner;
    @InjectView(R.id.app_animation_container) LinearLayout mAppAnimationContainer;
    @InjectView(R.id.app_animation_spinner) Spinner mAnimationSpinner;
    @InjectView(R.id.animation_delay_container) LinearLayout mAnimationDelayContainer;
    @InjectView(R.id.animation_delay_spinner) Spinner mAnimationDelaySpinner;
    /**
     * Master notifications row. Its stored flag decides whether the sound, vibration, repeat,
     * privacy, wake screen, ringtone, LED colour, vibration pattern and preview rows are enabled.
     */
    @InjectView(R.id.notifications_container) LinearLayout mNotificationsContainer;
    @InjectView(R.id.notifications_text) TextView mNotificationsText;
    @InjectView(R.id.notifications_switch) SwitchCompat mNotificationsSwitch;
    @InjectView(R.id.notifications_sound_container) LinearLayout mNotificationsSoundContainer;
    @InjectView(R.id.notifications_sound_text) TextView mNotificationsSoundText;
    @InjectView(R.id.notifications_sound_switch) SwitchCompat mNotificationsSoundSwitch;
    @InjectView(R.id.notifications_vibration_container) LinearLayout
            mNotificationsVibrationContainer;
    @InjectView(R.id.notifications_vibration_text) TextView mNotificationsVibrationText;
    @InjectView(R.id.notifications_vibration_switch) SwitchCompat mNotificationsVibrationSwitch;
    @InjectView(R.id.wake_screen_container) LinearLayout mWakeScreenContainer;
    @InjectView(R.id.wake_screen_text) TextView mWakeScreenText;
    @InjectView(R.id.wake_screen_switch) SwitchCompat mWakeScreenSwitch;
    @InjectView(R.id.repeat_container) LinearLayout mRepeatContainer;
    @InjectView(R.id.repeat_text) TextView mRepeatText;
    @InjectView(R.id.repeat_switch) SwitchCompat mRepeatSwitch;
    @InjectView(R.id.privacy_mode_container) LinearLayout mPrivacyModeContainer;
    @InjectView(R.id.privacy_mode_text) TextView mPrivacyModeText;
    @InjectView(R.id.privacy_mode_switch) SwitchCompat mPrivacyModeSwitch;
    /**
     * Text views with no switch, such as this one, the LED colour, the preview and the legal row,
     * act as buttons. A click opens a picker or a host dialog instead of toggling a stored flag.
     */
    @InjectView(R.id.default_ringtone) TextView mDefaultRingtone;
    @InjectView(R.id.default_vibration_pattern_container) LinearLayout
            mDefaultVibrationPatternContainer;
    @InjectView(R.id.default_vibration_pattern_text) TextView mDefaultVibrationPatternText;
    @InjectView(R.id.default_vibration_pattern) Spinner mDefaultVibrationPattern;
    @InjectView(R.id.default_led_color) TextView mDefaultLedColor;
    @InjectView(R.id.preview_notification) TextView mPreviewNotification;
    /**
     * Free-text field for the default signature. The TextWatcher set in initDefaultSignature saves
     * it on every edit.
     */
    @InjectView(R.id.default_signature) EditText mDefaultSignature;
    @InjectView(R.id.force_send_multiPart_sms_as_mms_container) LinearLayout
            mForceSendMultiPartSmsAsMmsContainer;
    @InjectView(R.id.force_send_multiPart_sms_as_mms_text) TextView mForceSendMultiPartSmsAsMmsText;
    @InjectView(R.id.force_send_multiPart_sms_as_mms_switch) SwitchCompat
            mForceSendMultiPartSmsAsMmsSwitch;
    @InjectView(R.id.quick_send_container) LinearLayout mQuickSendContainer;
    @InjectView(R.id.quick_send_text) TextView mQuickSendText;
    @InjectView(R.id.quick_send_switch) SwitchCompat mQuickSendSwitch;
    @InjectView(R.id.delivery_reports_container) LinearLayout mDeliveryReportsContainer;
    @InjectView(R.id.delivery_reports_text) TextView mDeliveryReportsText;
    @InjectView(R.id.delivery_reports_switch) SwitchCompat mDeliveryReportsSwitch;
    @InjectView(R.id.delivery_toast_container) LinearLayout mDeliveryToastContainer;
    @InjectView(R.id.delivery_toast_text) TextView mDeliveryToastText;
    @InjectView(R.id.delivery_toast_switch) SwitchCompat mDeliveryToastSwitch;
    @InjectView(R.id.delivery_notification_container) LinearLayout mDeliveryNotificationContainer;
    @InjectView(R.id.delivery_notification_text) TextView mDeliveryNotificationText;
    @InjectView(R.id.delivery_notification_switch) SwitchCompat mDeliveryNotificationSwitch;
    @InjectView(R.id.sent_notification_container) LinearLayout mSentNotificationContainer;
    @InjectView(R.id.sent_notification_text) TextView mSentNotificationText;
    @InjectView(R.id.sent_notification_switch) SwitchCompat mSentNotificationSwitch;
    @InjectView(R.id.send_confirm_container) LinearLayout mSendConfirmContainer;
    @InjectView(R.id.send_confirm_text) TextView mSendConfirmText;
    @InjectView(R.id.send_confirm_switch) SwitchCompat mSendConfirmSwitch;
    @InjectView(R.id.keyboard_type_container) LinearLayout mKeyboardTypeContainer;
    @InjectView(R.id.keyboard_type_text) TextView mKeyboardTypeText;
    @InjectView(R.id.keyboard_type_switch) SwitchCompat mKeyboardTypeSwitch;
    @InjectView(R.id.sprint_mms_over_wifi_container) LinearLayout mMmsOverWifiContainer;
    @InjectView(R.id.sprint_mms_over_wifi_text) TextView mMmsOverWifiText;
    @InjectView(R.id.sprint_mms_over_wifi_switch) SwitchCompat mMmsOverWifiSwitch;
    @InjectView(R.id.force_legacy_mms_container) LinearLayout mForceLegacyMmsContainer;
    @InjectView(R.id.force_legacy_mms_text) TextView mForceLegacyMmsText;
    @InjectView(R.id.force_legacy_mms_switch) SwitchCompat mForceLegacyMmsSwitch;
    @InjectView(R.id.new_message_mobile_only_container) LinearLayout mNewMessageMobileOnlyContainer;
    @InjectView(R.id.new_message_mobile_only_text) TextView mNewMessageMobileOnlyText;
    @InjectView(R.id.new_message_mobile_only_switch) SwitchCompat mNewMessageMobileOnlySwitch;
    @InjectView(R.id.heads_up_notifications_container) LinearLayout mHeadsUpNotificationsContainer;
    @InjectView(R.id.heads_up_notifications_text) TextView mHeadsUpNotificationsText;
    @InjectView(R.id.heads_up_notifications_switch) SwitchCompat mHeadsUpNotificationsSwitch;
    @InjectView(R.id.full_width_messages_container) LinearLayout mFullWidthMessagesContainer;
    @InjectView(R.id.full_width_messages_text) TextView mFullWidthMessagesText;
    @InjectView(R.id.full_width_messages_switch) SwitchCompat mFullWidthMessagesSwitch;
    @InjectView(R.id.large_thread_photos_container) LinearLayout mLargeThreadPhotosContainer;
    @InjectView(R.id.large_thread_photos_text) TextView mLargeThreadPhotosText;
    @InjectView(R.id.large_thread_photos_switch) SwitchCompat mLargeThreadPhotosSwitch;
    @InjectView(R.id.message_count_container) LinearLayout mMessageCountContainer;
    @InjectView(R.id.message_count_text) TextView mMessageCountText;
    @InjectView(R.id.message_count_switch) SwitchCompat mMessageCountSwitch;
    @InjectView(R.id.conversation_date_container) LinearLayout mConversationDateContainer;
    @InjectView(R.id.conversation_date_text) TextView mConversationDateText;
    @InjectView(R.id.conversation_date_switch) SwitchCompat mConversationDateSwitch;
    @InjectView(R.id.widget_color_container) LinearLayout mWidgetColorContainer;
    @InjectView(R.id.widget_color_text) TextView mWidgetColorText;
    @InjectView(R.id.widget_color_switch) SwitchCompat mWidgetColorSwitch;
    @InjectView(R.id.conversation_list_dividers_container) LinearLayout
            mConversationListDividersContainer;
    @InjectView(R.id.conversation_list_dividers_text) TextView mConversationListDividersText;
    @InjectView(R.id.conversation_list_dividers_switch) SwitchCompat mConversationListDividersSwitch;
    @InjectView(R.id.quick_reply_popups_container) LinearLayout mQuickReplyContainer;
    @InjectView(R.id.quick_reply_popups_text) TextView mQuickReplyText;
    @InjectView(R.id.quick_reply_popups_switch) SwitchCompat mQuickReplySwitch;
    @InjectView(R.id.atop_lockscreen_container) LinearLayout mAtopLockscreenContainer;
    @InjectView(R.id.atop_lockscreen_text) TextView mAtopLockscreenText;
    @InjectView(R.id.atop_lockscreen_switch) SwitchCompat mAtopLockscreenSwitch;
    @InjectView(R.id.auto_close_on_send_container) LinearLayout mAutoCloseOnSendContainer;
    @InjectView(R.id.auto_close_on_send_text) TextView mAutoCloseOnSendText;
    @InjectView(R.id.auto_close_on_send_switch) SwitchCompat mAutoCloseOnSendSwitch;
    /**
     * Legal row. Its click only asks the host to show a dialog.
     */
    @InjectView(R.id.legal) TextView mLegal;
    /**
     * Host activity, cast in onAttach. It serves as the Context for adapters, SubscriptionManager
     * and WidgetUtils, and it is cast to NavigationListener for dialogs, preview and theme
     * updates, so the host must be of both types or those casts throw.
     */
    Messager mContext;
    Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Public no-argument constructor. The framework uses it when it recreates the fragment, so no
     * state can be passed in here.
     */
    public NavigationDrawerFragment() {

    }

    /**
     * Runs after onAttach and onCreateView, so mContext and every injected view exist before the
     * init methods use them. A dependent row reads its parent's stored flag, not the parent's
     * switch, so the order of the calls below does not decide which rows are enabled.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The legal row stores nothing; it only wires a click that opens the host's legal dialog.
        initLegalButton();

        // Initialize the theme spinner
        initThemeSpinner();

        // Initialize the app tint spinner
        initAppTint();

        // Initialize the animation spinner
        initAnimationSpinner();

        // Initialize the vibration spinner
        initDefaultVibrationPatternSpinner();

        // Initialize the delivery reports switch
        initDeliveryReports();

        // Initialize the delivery toast switch
        initDeliveryToast();

        // Initialize the delivery notifications switch
        initDeliveryNotification();

        // Initialize the send confirm switch
        initSendConfirm();

        // Initialize the main notifications switch
        initNotifications();

        // Initialize the sound switch
        initNotificationsSound();

        // Initialize the vibration switch
        initNotificationsVibration();

        // Initialize the repeat switch
        initRepeat();

        // Initialize the privacy switch
        initPriacyMode();

        // Initialize the ringtone button
        initDefaultRingtone();

        // Initialize the LED color
        initDefaultLedColor();

        // Initialize the preview notification button
        initPreviewNotification();

        // Initialize the keyboard type switch
        initKeyboardType();

        // Initialize quick reply switch
        initQuickReply();

        // Initialize the SIM selector
        initSimSelector();

        // Initialize sprint MMS over wifi
        initSprintMmsOverWifi();

        // Initialize font type
        initFontType();

        // Initialize the quick send switch
        initQuickSendNotification();

        // Initialize the default signature EditText
        initDefaultSignature();

        //initialize force send multi part sms as mms
        initForceSendMultiPartSmsAsMms();

        //initialize atop lockscreen
        initAtopLockscreen();

        // Initialize the animation delay spinner
        initAnimationDelaySpinner();

        // Initialize the wake screen switch
        initWakeScreen();

        //initialize full width bubbles switch
        initFullWidthMessages();

        // Initialize large photo switch
        initLargeThreadPhotos();

        // Initialize message count switch
        initMessageCount();

        // Initialize conversation date switch
        initConversationDate();

        // Initialize widget color switch
        initWidgetColor();

        // Initialize sent notification switch
        initSentNotification();

        // Initialize new message mobile only switch
        initNewMessageMobileOnly();

        // Initialize heads up notification switch
        initHeadsUpNotifications();

        // Initialize conversation list dividers
        initConversationListDividers();

        // Initialize auto close on send
        initAutoCloseOnSend();

        // Initialize force legacy mms mode
        initForceLegacyMms();

        // Initialize font size
        initFontSizeSpinner();
    }

    /**
     * Handles the result of the ringtone picker launched from initDefaultRingtone. Other request
     * codes reach the empty default branch and are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // A cancelled picker leaves the stored ringtone unchanged. Any other result code is
        // treated as a choice and read from the returned intent.
        if (resultCode != Activity.RESULT_CANCELED) {
            switch (requestCode) {
                case RINGTONE_PICKER:
                    // The ringtone picker returns its choice in EXTRA_RINGTONE_PICKED_URI.
                    // setDefaultNotification stores the URI's string form, or "silent" when the
                    // user picked silence (no URI).
                    Uri uri = intent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                    // Example: picking a tone stores that tone's URI string. Nothing else on
                    // screen is updated here, because the ringtone row shows no current value.
                    Preferences.sInstance.setDefaultNotification(uri == null ? "silent" : uri.toString());
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host is cast to Messager here, so attaching this fragment to any other activity
        // throws ClassCastException at attach time, not at a later click.
        mContext = (Messager) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false, because the fragment manager adds the returned view to
        // the container itself.
        View view = inflater.inflate(R.layout.fragment_settings, container, false);

        // Binds every @InjectView field to a view in fragment_settings. Each id must exist in that
        // layout, or injection fails here.
        ButterKnife.inject(this, view);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Sets the injected fields back to null so the fragment no longer holds the old view tree.
        // Runnables still queued on a spinner then find null fields and return early.
        ButterKnife.reset(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with the registration in onResume, so the listener is registered at most once and
        // gets no callbacks while the screen is paused.
        Preferences.sInstance.prefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The master row is refreshed before registering, because the flag may have changed while
        // paused, when no callback was active.
        initNotifications();
        Preferences.sInstance.prefs.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only this key is handled; the string must match the key under which Preferences stores
        // the notifications flag. Changes to any other key made elsewhere are not shown until the
        // rows are rebuilt.
        if (key.equals("NOTIFICATIONS_ENABLED")) {
            initNotifications();
        }
    }

    /**
     * Spinner positions map one-to-one onto AnimationDelayType ordinals, so settings_delays must
     * list its entries in the same order as the enum constants. Example: a stored value with
     * ordinal 1 selects the second entry, and choosing the third entry stores values()[2].
     */
    private void initAnimationDelaySpinner() {
        ArrayAdapter adapter = ArrayAdapterBuilder.createFromResource(mContext,
                R.array.settings_delays, R.layout.spinner_item_layout);
        mAnimationDelaySpinner.setAdapter(adapter);
        // The stored choice is selected with animate false before any item listener exists.
        mAnimationDelaySpinner
                .setSelection(Preferences.sInstance.getAnimationDelay().ordinal(), false);
        // The listener is attached from a posted runnable, after the selection above has been
        // applied. This keeps the initial selection from being reported as a user choice and
        // written back.
        mAnimationDelaySpinner.post(new Runnable() {
            public void run() {
                // The views are null once onDestroyView has reset them (the activity was recreated).
                if (mAnimationDelaySpinner == null) return;
                mAnimationDelaySpinner.setOnItemSelectedListener(
                        new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view,
                                                       int position, long id) {
                                // A position at or past the enum's length would throw
                                // ArrayIndexOutOfBoundsException, so the array resource must not
                                // have more entries than AnimationDelayType.
                                Preferences.sInstance.setAnimationDelay(
                                        Preferences.AnimationDelayType.values()[position]);
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {
                            }
                        });
            }
        });

        // Tapping anywhere on the row opens the spinner's dropdown, as if the spinner itself were
        // tapped.
        mAnimationDelayContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mAnimationDelaySpinner.performClick();
            }
        });
    }

    /**
     * Uses the same ordinal-to-position scheme as the delay spinner over settings_animations. The
     * deferred setup and the row click are delegated to AnimationSpinnerSetup and
     * AnimationClickListener, which are given this fragment.
     */
    private void initAnimationSpinner() {
        ArrayAdapter adapter = ArrayAdapterBuilder.createFromResource(mContext,
                R.array.settings_animations, R.layout.spinner_item_layout);
        mAnimationSpinner.setAdapter(adapter);
        mAnimationSpinner
                .setSelection(Preferences.sInstance.getAnimation().ordinal(), false);
        // Posted to the spinner's message queue, so it runs after the selection above has been
        // applied. It receives the fragment rather than the spinner, so it can reach the injected
        // fields.
        mAnimationSpinner.post(new AnimationSpinnerSetup(this));

        // The row's click handling is a separate class built with this fragment, unlike the inline
        // listeners of most other rows.
        mAppAnimationContainer.setOnClickListener(new AnimationClickListener(this));
    }

    /**
     * The tint spinner's labels come from settings_themes, and its position is getAppTint's
     * ordinal. That array's order must therefore match the app-tint enum's constant order.
     */
    private void initAppTint() {
        ArrayAdapter adapter = ArrayAdapterBuilder.createFromResource(mContext,
                R.array.settings_themes, R.layout.spinner_item_layout);
        mAppTintSpinner.setAdapter(adapter);
        mAppTintSpinner.setSelection(Preferences.sInstance.getAppTint().ordinal(), false);
        // Deferred setup, posted like the other spinners', so it runs after the selection above.
        mAppTintSpinner.post(new AppTintSpinnerSetup(this));

        mAppTintContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mAppTintSpinner.performClick();
            }
        });
    }

    /**
     * Package-visible and final, so other classes in this package can call it as well as this
     * fragment. The quick reply listener re-runs it after each change so this row's enabled state
     * follows the popup setting.
     */
    final void initAtopLockscreen() {
        mAtopLockscreenText.setText(Preferences.sInstance.atopLockscreen()
                ? getString(R.string.settings_atop_lockscreen_yes)
                : getString(R.string.settings_atop_lockscreen_no));
        // The switch is set from the stored value before the listener below is attached, so on the
        // first run restoring the state does not write it back.
        mAtopLockscreenSwitch.setChecked(Preferences.sInstance.atopLockscreen());
        mAtopLockscreenSwitch
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        mAtopLockscreenText
                                .setText(isChecked ? getString(R.string.settings_atop_lockscreen_yes)
                                        : getString(R.string.settings_atop_lockscreen_no));
                        Preferences.sInstance.setAtopLockscreen(isChecked);
                    }
                });

        // The row is usable only while automatic quick reply popups are on. Its own stored value
        // is kept while it is disabled, so turning popups back on shows the earlier choice.
        mAtopLockscreenSwitch.setEnabled(Preferences.sInstance.getAutoQuickReplyPopup());
        mAtopLockscreenText.setEnabled(Preferences.sInstance.getAutoQuickReplyPopup());
        mAtopLockscreenContainer.setEnabled(Preferences.sInstance.getAutoQuickReplyPopup());

        // Tapping the row toggles the switch, which fires the switch's listener, so the label and
        // the preference are updated in that one place.
        mAtopLockscreenContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mAtopLockscreenSwitch.setChecked(!mAtopLockscreenSwitch.isChecked());
            }
        });
    }

    /**
     * Filled from the stored auto-close flag. Toggling is handled by separate listener classes
     * that are given this fragment so they can reach its views and strings.
     */
    private void initAutoCloseOnSend() {
        mAutoCloseOnSendText.setText(Preferences.sInstance.autoCloseOnSend()
                ? getString(R.string.settings_auto_close_on_send_yes)
                : getString(R.string.settings_auto_close_on_send_no));
        mAutoCloseOnSendSwitch.setChecked(Preferences.sInstance.autoCloseOnSend());
        // Attached after setChecked, so restoring the stored value does not fire the listener.
        mAutoCloseOnSendSwitch.setOnCheckedChangeListener(new AutoCloseOnSendListener(this));

        mAutoCloseOnSendContainer.setOnClickListener(new AutoCloseOnSendClickListener(this));
    }

    /**
     * Same toggle-row pattern as the others: the label and switch follow the stored flag, and the
     * listener updates the label before storing the new value.
     */
    private void initConversationDate() {
        mConversationDateText.setText(Preferences.sInstance.conversationDate()
                ? getString(R.string.settings_conversation_date_yes)
                : getString(R.string.settings_conversation_date_no));
        // The checked state is restored before the listener is attached, so it is not written back
        // on load.
        mConversationDateSwitch.setChecked(Preferences.sInstance.conversationDate());
        mConversationDateSwitch
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        mConversationDateText
                                .setText(isChecked ? getString(R.string.settings_conversation_date_yes)
                                        : getString(R.string.settings_conversation_date_no));
                        Preferences.sInstance.setConversationDate(isChecked);
                    }
                });

        mConversationDateContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mConversationDateSwitch.setChecked(!mConversationDateSwitch.isChecked());
            }
        });
    }

    /**
     * Toggle row for conversation list dividers. Besides storing the flag, it asks WidgetUtils to
     * refresh the widget.
     */
    private void initConversationListDividers() {
        mConversationListDividersText.setText(Preferences.sInstance.conversationListDividers()
                ? getString(R.string.settings_conversation_list_dividers_yes)
                : getString(R.string.settings_conversation_list_dividers_no));
        mConversationListDividersSwitch.setChecked(Preferences.sInstance.conversationListDividers());
        mConversationListDividersSwitch
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        mConversationListDividersText
                                .setText(isChecked ? getString(R.string.settings_conversation_list_dividers_yes)
                                        : getString(R.string.settings_conversation_list_dividers_no));

                        Preferences.sInstance
                                .setConversationListDividers(isChecked);
                        // Runs after the new value is stored, so the widget refresh happens only
                        // once the preference holds the new value. The widget colour row calls the
                        // same method with false.
                        WidgetUtils.updateWidget(mContext, true);
                    }
                });

        mConversationListDividersContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mConversationListDividersSwitch.setChecked(!mConversationListDividersSwitch
                        .isChecked());
            }
        });
    }

    /**
     * Package-visible and final so it can be re-run from other classes in this package.
     */
    final void initDefaultLedColor() {
        // The LED colour button is usable only while notifications are on. NotificationsListener
        // re-runs this method when the master switch changes.
        mDefaultLedColor.setEnabled(Preferences.sInstance.getNotificationsEnabled());
        // The click passes this text view to the host's LED colour picker dialog; no preference is
        // written here.
        mDefaultLedColor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((NavigationListener) mContext).showLedColorPickerDialog(mDefaultLedColor);
            }
        });
    }

    /**
     * Enabled only while notifications are on. A tap launches the system ringtone picker, whose
     * result arrives in onActivityResult.
     */
    final void initDefaultRingtone() {
        mDefaultRingtone.setEnabled(Preferences.sInstance.getNotificationsEnabled());
        mDefaultRingtone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Standard RingtoneManager picker intent. The extras below decide which entries it
                // offers.
                final Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Select Sound");
                // A silent entry is offered; choosing it returns a null URI, which
                // onActivityResult turns into "silent". The system-default entry is hidden by the
                // next extra.
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, false);
                // Started from the fragment, not the activity, so the result is routed back to
                // this fragment's onActivityResult with RINGTONE_PICKER.
                startActivityForResult(intent, RINGTONE_PICKER);
            }
        });
    }

    /**
     * The stored signature is loaded only when it is not empty; TextUtils.isEmpty also treats null
     * as empty, so a missing signature leaves the field blank.
     */
    private void initDefaultSignature() {
        if (!TextUtils.isEmpty(Preferences.sInstance.getDefaultSignature())) {
            mDefaultSignature.setText(Preferences.sInstance.getDefaultSignature());
            // Moves the cursor to the end of the restored text so typing adds to it.
            mDefaultSignature.setSelection(mDefaultSignature.getText().length());
        }
        // The watcher is added after the text is restored, so loading the saved signature does not
        // trigger a save.
        mDefaultSignature.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Saved on every change, including an empty string when the field is cleared, so
                // the next load leaves the field blank.
                Preferences.sInstance.setDefaultSignature(s.toString());
            }
        });
    }

    /**
     * Positions map onto VibrationPattern ordinals, so vibration_pattern_titles must list its
     * titles in the enum's order. Package-visible and final so it can be re-run when the
     * notifications flag changes.
     */
    final void initDefaultVibrationPatternSpinner() {
        ArrayAdapter adapter = ArrayAdapterBuilder.createFromResource(mContext,
                R.array.vibration_pattern_titles, R.layout.spinner_item_layout);
        mDefaultVibrationPattern.setAdapter(adapter);
        mDefaultVibrationPattern
                .setSelection(Preferences.sInstance.getDefaultVibrationPattern().ordinal(), false);
        // Listener attached after the stored pattern is selected, for the same reason as the other
        // spinners.
        mDefaultVibrationPattern.post(new Runnable() {
            public void run() {
                // The views are null once onDestroyView has reset them (the activity was recreated).
                if (mDefaultVibrationPattern == null) return;
                mDefaultVibrationPattern.setOnItemSelectedListener(
                        new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view,
                                                       int position, long id) {
                                // Example: choosing the first title stores values()[0]. A title
                                // list longer than the enum would throw on its extra entries.
                                Preferences.sInstance.setDefaultVibrationPattern(
                                        Preferences.VibrationPattern.values()[position]);
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {
                            }
                        });
            }
        });

        // The spinner, its label and its row are all enabled from the notifications flag. The
        // stored pattern is kept while they are disabled.
        mDefaultVibrationPattern.setEnabled(Preferences.sInstance.getNotificationsEnabled());
        mDefaultVibrationPatternContainer.setEnabled(Preferences.sInstance
                .getNotificationsEnabled());
        mDefaultVibrationPatternText.setEnabled(Preferences.sInstance.getNotificationsEnabled());

        mDefaultVibrationPatternContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mDefaultVibrationPattern.performClick();
            }
        });
    }

    /**
     * Package-visible and final. The delivery reports listener re-runs it after each change so
     * this row's enabled state follows getDeliveryReports.
     */
    final void initDeliveryNotification() {
        mDeliveryNotificationText.setText(Preferences.sInstance.deliveryNotification()
                ? getString(R.string.settings_delivery_notification_yes)
                : getString(R.string.settings_delivery_notification_no));
        mDeliveryNotificationSwitch.setChecked(Preferences.sInstance.deliveryNotification());
        mDeliveryNotificationSwitch.setOnCheckedChangeListener(new DeliveryNotificationListener(this));

        // Usable only while delivery reports are on. Its own stored value stays as it was while
        // disabled.
        mDeliveryNotificationSwitch.setEnabled(Preferences.sInstance.getDeliveryReports());
        mDeliveryNotificationText.setEnabled(Preferences.sInstance.getDeliveryReports());
        mDeliveryNotificationContainer.setEnabled(Preferences.sInstance.getDeliveryReports());

        // Row clicks go to a separate listener class built with this fragment.
        mDeliveryNotificationContainer.setOnClickListener(new DeliveryNotificationClickListener(this));
    }

    /**
     * Parent of the delivery toast and delivery notification rows. Its listener refreshes both of
     * them after storing the new value.
     */
    private void initDeliveryReports() {
        mDeliveryReportsText.setText(Preferences.sInstance.getDeliveryReports()
                ? getString(R.string.settings_delivery_on)
                : getString(R.string.settings_delivery_off));
        mDeliveryReportsSwitch.setChecked(Preferences.sInstance.getDeliveryReports());
        mDeliveryReportsSwitch
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        mDeliveryReportsText.setText(isChecked
                                ? getString(R.string.settings_delivery_on)
                                : getString(R.string.settings_delivery_off));
                        // The flag is stored before the two child rows are re-run, because those
                        // methods enable themselves from getDeliveryReports; in the reverse order
                        // they would read the old value. Example: turning reports off stores
                        // false, then both child rows come out disabled.
                        Preferences.sInstance.setDeliveryReports(isChecked);
                        initDeliveryToast();
                        initDeliveryNotification();
                    }
                });

        // Tapping the row toggles the switch, which fires the listener above, including the
        // refresh of the child rows.
        mDeliveryReportsContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mDeliveryReportsSwitch.setChecked(!mDeliveryReportsSwitch.isChecked());
            }
        });
    }

    /**
     * Package-visible and final so the delivery reports listener can re-run it to update the
     * enabled state.
     */
    final void initDeliveryToast() {
        mDeliveryToastText.setText(Preferences.sInstance.getDeliveryToast()
                ? getString(R.string.settings_delivery_toast_on)
                : getString(R.string.settings_delivery_toast_off));
        mDeliveryToastSwitch.setChecked(Preferences.sInstance.getDeliveryToast());
        mDeliveryToastSwitch.setOnCheckedChangeListener(new DeliveryToastListener(this));

        // Enabled only while delivery reports are on. The stored toast flag itself is not changed
        // when the row is disabled.
        mDeliveryToastSwitch.setEnabled(Preferences.sInstance.getDeliveryReports());
        mDeliveryToastText.setEnabled(Preferences.sInstance.getDeliveryReports());
        mDeliveryToastContainer.setEnabled(Preferences.sInstance.getDeliveryReports());

        mDeliveryToastContainer.setOnClickListener(new DeliveryToastClickListener(this));
    }

    /**
     * Positions map onto the font size enum's ordinals, so settings_text_sizes must follow that
     * enum's order.
     */
    private void initFontSizeSpinner() {
        ArrayAdapter adapter = ArrayAdapterBuilder.createFromResource(mContext,
                R.array.settings_text_sizes, R.layout.spinner_item_layout);
        mFontSizeSpinner.setAdapter(adapter);
        mFontSizeSpinner.setSelection(Preferences.sInstance.getFontSize().ordinal(), false);
        // Deferred setup for the font size spinner, posted so it runs after the stored selection
        // is applied.
        mFontSizeSpinner.post(new FontSizeSpinnerSetup(this));

        mFontSizeContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mFontSizeSpinner.performClick();
            }
        });
    }

    /**
     * Ordinal-mapped spinner over settings_text_fonts. The row also has a second tappable view
     * with its own listener.
     */
    private void initFontType() {
        ArrayAdapter adapter = ArrayAdapterBuilder.createFromResource(mContext,
                R.array.settings_text_fonts, R.layout.spinner_item_layout);
        mFontSpinner.setAdapter(adapter);
        mFontSpinner.setSelection(Preferences.sInstance.getFontType().ordinal(), false);
        mFontSpinner.post(new FontSpinnerSetup(this));

        // The row's click handling and the info view's click handling use separate classes, both
        // built with this fragment.
        mFontTypeContainer.setOnClickListener(new FontTypeClickListener(this));
        // font_type_info is looked up inside the container instead of being injected. If the
        // layout lacked it, findViewById would return null and this call would throw.
        mFontTypeContainer.findViewById(R.id.font_type_info)
                .setOnClickListener(new FontInfoClickListener(this));
    }

    /**
     * Toggle row for forcing legacy MMS. It only stores the flag and relabels itself.
     */
    private void initForceLegacyMms() {
        mForceLegacyMmsText.setText(Preferences.sInstance.forceLegacyMms()
                ? getString(R.string.settings_force_legacy_mms_yes)
                : getString(R.string.settings_force_legacy_mms_no));
        mForceLegacyMmsSwitch.setChecked(Preferences.sInstance.forceLegacyMms());
        mForceLegacyMmsSwitch
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        mForceLegacyMmsText
                                .setText(isChecked ? getString(R.string.settings_force_legacy_mms_yes)
                                        : getString(R.string.settings_force_legacy_mms_no));
                        Preferences.sInstance.setForceLegacyMms(isChecked);
                    }
                });

        mForceLegacyMmsContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mForceLegacyMmsSwitch.setChecked(!mForceLegacyMmsSwitch.isChecked());
            }
        });
    }

    /**
     * Toggle row for sending multi-part SMS as MMS. The label and switch come from the stored flag
     * before the listener is attached.
     */
    private void initForceSendMultiPartSmsAsMms() {
        mForceSendMultiPartSmsAsMmsText
                .setText(Preferences.sInstance.getForceSendMultiPartSmsAsMms()
                        ? getString(R.string.settings_force_send_multiPart_sms_as_mms_yes)
                        : getString(R.string.settings_force_send_multiPart_sms_as_mms_no));
        mForceSendMultiPartSmsAsMmsSwitch
                .setChecked(Preferences.sInstance.getForceSendMultiPartSmsAsMms());
        mForceSendMultiPartSmsAsMmsSwitch
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        mForceSendMultiPartSmsAsMmsText
                                .setText(isChecked ? getString(R.string.settings_force_send_multiPart_sms_as_mms_yes)
                                        : getString(R.string.settings_force_send_multiPart_sms_as_mms_no));
                        Preferences.sInstance.setForceSendMultiPartSmsAsMms(isChecked);
                    }
                });

        mForceSendMultiPartSmsAsMmsContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mForceSendMultiPartSmsAsMmsSwitch.setChecked(!mForceSendMultiPartSmsAsMmsSwitch
                        .isChecked());
            }
        });
    }

    /**
     * Toggle row for full-width messages. The listener relabels the row, then stores the flag.
     */
    private void initFullWidthMessages() {
        mFullWidthMessagesText.setText(Preferences.sInstance.fullWidthMessages()
                ? getString(R.string.settings_full_width_messages_yes)
                : getString(R.string.settings_full_width_messages_no));
        mFullWidthMessagesSwitch.setChecked(Preferences.sInstance.fullWidthMessages());
        mFullWidthMessagesSwitch
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        mFullWidthMessagesText
                                .setText(isChecked ? getString(R.string.settings_full_width_messages_yes)
                                        : getString(R.string.settings_full_width_messages_no));
                        Preferences.sInstance.setFullWidthMessages(isChecked);
                    }
                });

        mFullWidthMessagesContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mFullWidthMessagesSwitch.setChecked(!mFullWidthMessagesSwitch.isChecked());
            }
        });
    }

    /**
     * Toggle row for heads-up notifications. The switch listener is inline, but the row click uses
     * a separate class.
     */
    private void initHeadsUpNotifications() {
        mHeadsUpNotificationsText.setText(Preferences.sInstance.headsUpNotifications()
                ? getString(R.string.settings_heads_up_notifications_yes)
                : getString(R.string.settings_heads_up_notifications_no));
        mHeadsUpNotificationsSwitch.setChecked(Preferences.sInstance.headsUpNotifications());
        mHeadsUpNotificationsSwitch
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        mHeadsUpNotificationsText
                                .setText(isChecked ? getString(R.string.settings_heads_up_notifications_yes)
                                        : getString(R.string.settings_heads_up_notifications_no));
                        Preferences.sInstance.setHeadsUpNotifications(isChecked);
                    }
                });

        // Unlike the neighbouring rows, the row click goes to HeadsUpNotificationsClickListener,
        // which is given this fragment.
        mHeadsUpNotificationsContainer.setOnClickListener(new HeadsUpNotificationsClickListener(this));
    }

    /**
     * The stored keyboard type is compared with the value from getSmileyKeyboard. If they are
     * equal, the row shows the smiley label and a checked switch; any other value shows the text
     * label and an unchecked switch.
     */
    private void initKeyboardType() {
        mKeyboardTypeText.setText(Preferences.sInstance.getKeyboardType() == Preferences
                .sInstance.getSmileyKeyboard() ? getString(R.string.settings_keyboard_type_smiley)
                : getString(R.string.settings_keyboard_type_text));
        // The switch's checked state is the result of the same comparison used for the label, so
        // the two always agree on load.
        mKeyboardTypeSwitch.setChecked(Preferences.sInstance.getKeyboardType()
                == Preferences.sInstance.getSmileyKeyboard());
        // Toggles are handled by KeyboardTypeListener, which receives this fragment.
        mKeyboardTypeSwitch.setOnCheckedChangeListener(new KeyboardTypeListener(this));

        mKeyboardTypeContainer.setOnClickListener(new KeyboardTypeClickListener(this));
    }

    /**
     * Toggle row for large thread photos. The listener relabels the row, then stores the flag.
     */
    private void initLargeThreadPhotos() {
        mLargeThreadPhotosText.setText(Preferences.sInstance.largeThreadPhotos()
                ? getString(R.string.settings_large_thread_photos_yes)
                : getString(R.string.settings_large_thread_photos_no));
        mLargeThreadPhotosSwitch.setChecked(Preferences.sInstance.largeThreadPhotos());
        mLargeThreadPhotosSwitch
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        mLargeThreadPhotosText
                                .setText(isChecked ? getString(R.string.settings_large_thread_photos_yes)
                                        : getString(R.string.settings_large_thread_photos_no));
                        Preferences.sInstance.setLargeThreadPhotos(isChecked);
                    }
                });

        mLargeThreadPhotosContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mLargeThreadPhotosSwitch.setChecked(!mLargeThreadPhotosSwitch.isChecked());
            }
        });
    }

    /**
     * The host is cast to NavigationListener when the row is tapped, not here, so a host of
     * another type fails only on the click.
     */
    private void initLegalButton() {
        mLegal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((NavigationListener) mContext).showLegalDialog();
            }
        });
    }

    /**
     * Toggle row for showing message counts. It follows the same set-before-listen order as the
     * other switches.
     */
    private void initMessageCount() {
        mMessageCountText.setText(Preferences.sInstance.messageCount()
                ? getString(R.string.settings_message_count_yes)
                : getString(R.string.settings_message_count_no));
        mMessageCountSwitch.setChecked(Preferences.sInstance.messageCount());
        mMessageCountSwitch
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        mMessageCountText.setText(isChecked ? getString(R.string.settings_message_count_yes)
                                : getString(R.string.settings_message_count_no));
                        Preferences.sInstance.setMessageCount(isChecked);
                    }
                });

        mMessageCountContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mMessageCountSwitch.setChecked(!mMessageCountSwitch.isChecked());
            }
        });
    }

    /**
     * Toggle row for the new-message mobile-only setting. It stores the flag and relabels itself.
     */
    private void initNewMessageMobileOnly() {
        mNewMessageMobileOnlyText.setText(Preferences.sInstance.newMessageMobileOnly()
                ? getString(R.string.settings_new_message_mobile_only_yes)
                : getString(R.string.settings_new_message_mobile_only_no));
        mNewMessageMobileOnlySwitch.setChecked(Preferences.sInstance.newMessageMobileOnly());
        mNewMessageMobileOnlySwitch
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        mNewMessageMobileOnlyText
                                .setText(isChecked ? getString(R.string.settings_new_message_mobile_only_yes)
                                        : getString(R.string.settings_new_message_mobile_only_no));
                        Preferences.sInstance.setNewMessageMobileOnly(isChecked);
                    }
                });

        mNewMessageMobileOnlyContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mNewMessageMobileOnlySwitch.setChecked(!mNewMessageMobileOnlySwitch.isChecked());
            }
        });
    }

    /**
     * Master notifications switch. Its listener (NotificationsListener) stores the flag and re-runs
     * the init methods of every row that depends on it: sound, vibration, ringtone, LED colour,
     * repeat, privacy, vibration pattern, preview and wake screen.
     */
    private void initNotifications() {
        // Also called from onResume and onSharedPreferenceChanged, so it runs more than once per
        // view. Each call replaces the switch and row listeners with new instances instead of
        // adding more.
        mNotificationsText.setText(Preferences.sInstance.getNotificationsEnabled()
                ? getString(R.string.settings_notifications_on)
                : getString(R.string.settings_notifications_off));
        mNotificationsSwitch.setChecked(Preferences.sInstance.getNotificationsEnabled());
        mNotificationsSwitch.setOnCheckedChangeListener(new NotificationsListener(this));

        mNotificationsContainer.setOnClickListener(new NotificationsClickListener(this));
    }

    /**
     * Package-visible and final so it can be re-run from other classes in this package. The label
     * and switch come from the sound flag.
     */
    final void initNotificationsSound() {
        mNotificationsSoundText.setText(Preferences.sInstance.getNotificationsSoundEnabled()
                ? getString(R.string.settings_notifications_sound_on)
                : getString(R.string.settings_notifications_sound_off));
        mNotificationsSoundSwitch.setChecked(Preferences.sInstance
                .getNotificationsSoundEnabled());
        // Toggles go to NotificationsSoundListener, which is given this fragment.
        mNotificationsSoundSwitch.setOnCheckedChangeListener(new NotificationsSoundListener(this));

        // The sound row is usable only while notifications are on. NotificationsListener re-runs
        // this method to follow the master switch.
        mNotificationsSoundSwitch.setEnabled(Preferences.sInstance.getNotificationsEnabled());
        mNotificationsSoundText.setEnabled(Preferences.sInstance.getNotificationsEnabled());
        mNotificationsSoundContainer.setEnabled(Preferences.sInstance.getNotificationsEnabled());

        mNotificationsSoundContainer.setOnClickListener(new NotificationsSoundClickListener(this));
    }

    /**
     * Package-visible and final so it can be re-run. The label and switch come from the vibration
     * flag.
     */
    final void initNotificationsVibration() {
        mNotificationsVibrationText.setText(Preferences.sInstance.getNotificationsVibrationEnabled()
                ? getString(R.string.settings_notifications_vibration_on)
                : getString(R.string.settings_notifications_vibration_off));
        mNotificationsVibrationSwitch.setChecked(Preferences.sInstance
                .getNotificationsVibrationEnabled());
        mNotificationsVibrationSwitch.setOnCheckedChangeListener(new NotificationsVibrationListener(this));

        // The label, switch and row are enabled from the master notifications flag, not from the
        // vibration flag.
        mNotificationsVibrationText.setEnabled(Preferences.sInstance.getNotificationsEnabled());
        mNotificationsVibrationSwitch.setEnabled(Preferences.sInstance.getNotificationsEnabled());
        mNotificationsVibrationContainer.setEnabled(Preferences.sInstance.getNotificationsEnabled());

        mNotificationsVibrationContainer.setOnClickListener(new NotificationsVibrationClickListener(this));
    }

    /**
     * Package-visible and final so it can be re-run when the notifications flag changes.
     */
    final void initPreviewNotification() {
        // The preview button is usable only while notifications are on. NotificationsListener
        // re-runs this method when the master switch changes.
        mPreviewNotification.setEnabled(Preferences.sInstance.getNotificationsEnabled());
        // The click asks the host to show a sample notification; nothing is stored.
        mPreviewNotification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((NavigationListener) mContext).previewNotification();
            }
        });
    }

    /**
     * When privacy mode is on, the label shows the "none" summary option string; otherwise it
     * shows the "time" option string.
     */
    final void initPriacyMode() {
        mPrivacyModeText.setText(Preferences.sInstance.privacyMode()
                ? getString(R.string.settings_notification_summary_option_none)
                : getString(R.string.settings_notification_summary_option_time));
        mPrivacyModeSwitch.setChecked(Preferences.sInstance.privacyMode());
        // Toggles are handled by PrivacyModeListener, which is built with this fragment.
        mPrivacyModeSwitch.setOnCheckedChangeListener(new PrivacyModeListener(this));

        // The privacy row is usable only while notifications are on. NotificationsListener re-runs
        // this method when the master switch changes.
        mPrivacyModeText.setEnabled(Preferences.sInstance.getNotificationsEnabled());
        mPrivacyModeSwitch.setEnabled(Preferences.sInstance.getNotificationsEnabled());
        mPrivacyModeContainer.setEnabled(Preferences.sInstance.getNotificationsEnabled());

        mPrivacyModeContainer.setOnClickListener(new PrivacyModeClickListener(this));
    }

    /**
     * Parent of the atop-lockscreen row. Its listener re-runs initAtopLockscreen after storing the
     * new value.
     */
    private void initQuickReply() {
        mQuickReplyText
                .setText(Preferences.sInstance.getAutoQuickReplyPopup()
                        ? getString(R.string.settings_quick_reply_on)
                        : getString(R.string.settings_quick_reply_off));
        mQuickReplySwitch.setChecked(Preferences.sInstance.getAutoQuickReplyPopup());
        mQuickReplySwitch
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        mQuickReplyText.setText(isChecked
                                ? getString(R.string.settings_quick_reply_on)
                                : getString(R.string.settings_quick_reply_off));
                        // Stored before initAtopLockscreen runs, because that method enables its
                        // row from getAutoQuickReplyPopup. The atop-lockscreen value itself is
                        // left unchanged.
                        Preferences.sInstance.setAutoQuickReplyPopup(isChecked);
                        initAtopLockscreen();
                    }
                });

        mQuickReplyContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mQuickReplySwitch.setChecked(!mQuickReplySwitch.isChecked());
            }
        });

    }

    /**
     * Toggle row for the quick send notification. Each change is followed by a call to the
     * notification manager.
     */
    private void initQuickSendNotification() {
        mQuickSendText.setText(Preferences.sInstance.getQuickSendNotification()
                ? getString(R.string.settings_quick_send_on)
                : getString(R.string.settings_quick_send_off));
        mQuickSendSwitch.setChecked(Preferences.sInstance.getQuickSendNotification());
        mQuickSendSwitch
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        mQuickSendText.setText(isChecked
                                ? getString(R.string.settings_quick_send_on)
                                : getString(R.string.settings_quick_send_off));
                        // The preference is written first, then NotificationManager is asked to
                        // update the quick send notification, so the update runs after the new
                        // value is stored.
                        Preferences.sInstance.setQuickSendNotification(isChecked);
                        NotificationManager.sInstance.updateQuickSendNotification();
                    }
                });

        mQuickSendContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mQuickSendSwitch.setChecked(!mQuickSendSwitch.isChecked());
            }
        });
    }

    /**
     * Package-visible and final so it can be re-run. The label and switch come from the repeat
     * flag.
     */
    final void initRepeat() {
        mRepeatText.setText(Preferences.sInstance.repeatNotifications()
                ? getString(R.string.settings_repeat_notification_yes)
                : getString(R.string.settings_repeat_notification_no));
        mRepeatSwitch.setChecked(Preferences.sInstance.repeatNotifications());
        mRepeatSwitch.setOnCheckedChangeListener(new RepeatListener(this));

        // The repeat row is usable only while notifications are on. NotificationsListener re-runs
        // this method when the master switch changes.
        mRepeatText.setEnabled(Preferences.sInstance.getNotificationsEnabled());
        mRepeatSwitch.setEnabled(Preferences.sInstance.getNotificationsEnabled());
        mRepeatContainer.setEnabled(Preferences.sInstance.getNotificationsEnabled());

        mRepeatContainer.setOnClickListener(new RepeatClickListener(this));
    }

    /**
     * Toggle row for send confirmation. The listener and the row click are separate classes built
     * with this fragment.
     */
    private void initSendConfirm() {
        mSendConfirmText.setText(Preferences.sInstance.sendConfirm()
                ? getString(R.string.settings_send_confirm_yes)
                : getString(R.string.settings_send_confirm_no));
        mSendConfirmSwitch.setChecked(Preferences.sInstance.sendConfirm());
        mSendConfirmSwitch.setOnCheckedChangeListener(new SendConfirmListener(this));

        mSendConfirmContainer.setOnClickListener(new SendConfirmClickListener(this));
    }

    /**
     * Toggle row for sent notifications. The listener relabels the row, then stores the flag.
     */
    private void initSentNotification() {
        mSentNotificationText.setText(Preferences.sInstance.sentNotification()
                ? getString(R.string.settings_sent_notification_yes)
                : getString(R.string.settings_sent_notification_no));
        mSentNotificationSwitch.setChecked(Preferences.sInstance.sentNotification());
        mSentNotificationSwitch
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        mSentNotificationText
                                .setText(isChecked ? getString(R.string.settings_sent_notification_yes)
                                        : getString(R.string.settings_sent_notification_no));
                        Preferences.sInstance.setSentNotification(isChecked);
                    }
                });

        mSentNotificationContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mSentNotificationSwitch.setChecked(!mSentNotificationSwitch.isChecked());
            }
        });
    }

    /**
     * The SIM chooser is hidden unless more than one SIM is in use. Then it offers one entry per
     * active subscription.
     */
    private void initSimSelector() {
        // get the number of SIM cards. If it is 1 or less, hide the container
        // if SDK is less than 22, just assume there is only one SIM card
        int simCount = 1;
        // The count comes from SubscriptionManager, which needs the guard below for older API
        // levels.
        try {
            if (Build.VERSION.SDK_INT >= 22) {
                simCount = SubscriptionManager.from(mContext).getActiveSubscriptionInfoCount();
            }
        } catch (Throwable e) {
            // Any failure, such as a SecurityException when phone-state permission is not granted,
            // is printed and leaves simCount at 1, so the chooser is hidden rather than the screen
            // failing.
            e.printStackTrace();
        }
        // The container is hidden unless there is more than one SIM to choose from.
        if (simCount <= 1) {
            // With one SIM or none there is nothing to choose, so the row is removed from the
            // layout.
            mSimSelectorContainer.setVisibility(View.GONE);
        } else {
            // Labels are 1-based strings for 0-based positions. Example: a count of 2 gives {"1",
            // "2"}, and picking "2" stores index 1.
            String[] items = new String[simCount];
            for (int i = 1; i <= items.length; i++) {
                items[i - 1] = Integer.toString(i);
            }
            ArrayAdapter adapter = new ArrayAdapter(mContext, R.layout.spinner_item_layout,
                            items);
            mSimSpinner.setAdapter(adapter);
            // The stored index is used directly as the position, so it must be below simCount for
            // the selection to be valid.
            mSimSpinner.setSelection(Preferences.sInstance.getSelectedSimIndex(mContext), false);
            mSimSpinner.post(new Runnable() {
                public void run() {
                    // The views are null once onDestroyView has reset them (the activity was recreated).
                    if (mSimSpinner == null) return;
                    mSimSpinner.setOnItemSelectedListener(
                            new AdapterView.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(AdapterView<?> parent, View view,
                                                           int position, long id) {
                                    // Stores the 0-based position through Preferences.
                                    Preferences.sInstance.setSelectedSimIndex(mContext, position);
                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> parent) {
                                }
                            });
                }
            });

            mSimSelectorContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mSimSpinner.performClick();
                }
            });
        }
    }

    /**
     * Toggle row for MMS over Wi-Fi. It is filled from sprintMmsOverWifi, and toggles and row
     * clicks go to separate listener classes.
     */
    private void initSprintMmsOverWifi() {
        mMmsOverWifiText
                .setText(Preferences.sInstance.sprintMmsOverWifi()
                        ? getString(R.string.settings_sprint_mms_over_wifi_yes)
                        : getString(R.string.settings_sprint_mms_over_wifi_no));
        mMmsOverWifiSwitch.setChecked(Preferences.sInstance.sprintMmsOverWifi());
        mMmsOverWifiSwitch.setOnCheckedChangeListener(new MmsOverWifiListener(this));

        mMmsOverWifiContainer.setOnClickListener(new MmsOverWifiClickListener(this));
    }

    /**
     * Positions map onto Preferences.Theme ordinals, so theme_titles must follow the enum's order.
     */
    private void initThemeSpinner() {
        ArrayAdapter adapter = ArrayAdapterBuilder.createFromResource(mContext,
                R.array.theme_titles, R.layout.spinner_item_layout);
        mThemeSpinner.setAdapter(adapter);
        // Stored theme selected without animation, before the deferred listener is attached.
        mThemeSpinner.setSelection(Preferences.sInstance.getTheme().ordinal(), false);
        mThemeSpinner.post(new Runnable() {
            public void run() {
                // The views are null once onDestroyView has reset them (the activity was recreated).
                if (mThemeSpinner == null) return;
                mThemeSpinner.setOnItemSelectedListener(
                        new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view,
                                                       int position, long id) {
                                // The theme is stored first, then the host applies it through
                                // updateTheme(false). Attaching this listener only after the
                                // initial selection avoids calling updateTheme when the screen is
                                // built.
                                Preferences.sInstance.setTheme(Preferences.Theme.values()[position]);
                                ((NavigationListener) mContext).updateTheme(false);
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {
                            }
                        });
            }
        });

        mAppThemeContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mThemeSpinner.performClick();
            }
        });
    }

    /**
     * Package-visible and final so it can be re-run when the notifications flag changes. The label
     * and switch come from the wake screen flag.
     */
    final void initWakeScreen() {
        mWakeScreenText.setText(Preferences.sInstance.wakeScreen()
                ? getString(R.string.settings_wake_screen_yes)
                : getString(R.string.settings_wake_screen_no));
        mWakeScreenSwitch.setChecked(Preferences.sInstance.wakeScreen());
        mWakeScreenSwitch
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        mWakeScreenText
                                .setText(isChecked ? getString(R.string.settings_wake_screen_yes)
                                        : getString(R.string.settings_wake_screen_no));
                        Preferences.sInstance.setWakeScreen(isChecked);
                    }
                });

        // The wake screen row is usable only while notifications are on. NotificationsListener
        // re-runs this method when the master switch changes.
        mWakeScreenSwitch.setEnabled(Preferences.sInstance.getNotificationsEnabled());
        mWakeScreenText.setEnabled(Preferences.sInstance.getNotificationsEnabled());
        mWakeScreenContainer.setEnabled(Preferences.sInstance.getNotificationsEnabled());

        mWakeScreenContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mWakeScreenSwitch.setChecked(!mWakeScreenSwitch.isChecked());
            }
        });
    }

    /**
     * Toggle row for widget colour. After storing the flag it refreshes the widget.
     */
    private void initWidgetColor() {
        mWidgetColorText.setText(Preferences.sInstance.widgetColor()
                ? getString(R.string.settings_widget_color_yes)
                : getString(R.string.settings_widget_color_no));
        mWidgetColorSwitch.setChecked(Preferences.sInstance.widgetColor());
        mWidgetColorSwitch
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        mWidgetColorText.setText(isChecked ? getString(R.string.settings_widget_color_yes)
                                : getString(R.string.settings_widget_color_no));
                        Preferences.sInstance.setWidgetColor(isChecked);
                        // Called after the flag is stored, with false; the conversation list
                        // dividers row calls the same method with true.
                        WidgetUtils.updateWidget(mContext, false);
                    }
                });

        mWidgetColorContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mWidgetColorSwitch.setChecked(!mWidgetColorSwitch.isChecked());
            }
        });
    }

}
