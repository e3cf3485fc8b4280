/*
 * Binds the settings views of NavigationDrawerFragment to its fields and clears them again. inject
 * looks up each view in source through the ButterKnife finder by resource id, casts it to the
 * field's widget type and stores it on target; reset writes null to each of those fields.
 * FontSizeSpinnerSetup and HeadsUpNotificationsSwitchToggle read these fields, so they hold views
 * only between an inject call and the next reset. A second inject without a reset in between
 * overwrites every reference.
 */
package com.project.materialmessaging.fragments;

import android.support.v7.widget.SwitchCompat;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.ButterKnife;

/**
 * Holds no state: both methods are static and act only on the target passed in.
 */
public class NavigationDrawerFragment$$ViewInjector
{
    /**
     * The lookups run one after another with nothing catching an exception. If findRequiredView
     * throws for a missing view, or a cast fails because the layout uses another widget class, the
     * fields already assigned keep their new views and every later field keeps its earlier value.
     * The source object is handed to the finder unchanged, and the finder decides how to search
     * it.
     */
    public static void inject(ButterKnife.Finder finder, final NavigationDrawerFragment target, Object source)
    {
        // The quoted text is only the description the finder puts in its error message and plays
        // no part in matching the view. Renaming a field without editing this text leaves that
        // message misleading.
        target.mSettingsScrollView = (ScrollView)finder.findRequiredView(source, 2131820673, "field 'mSettingsScrollView'");
        // Each spinner is cast to Spinner, so a layout that swaps one for a different widget class
        // fails here with a ClassCastException rather than later, when the spinner is used.
        target.mFontSpinner = (Spinner)finder.findRequiredView(source, 2131820681, "field 'mFontSpinner'");
        target.mSimSpinner = (Spinner)finder.findRequiredView(source, 2131820675, "field 'mSimSpinner'");
        target.mThemeSpinner = (Spinner)finder.findRequiredView(source, 2131820677, "field 'mThemeSpinner'");
        target.mAppTintSpinner = (Spinner)finder.findRequiredView(source, 2131820679, "field 'mAppTintSpinner'");
        target.mAnimationSpinner = (Spinner)finder.findRequiredView(source, 2131820685, "field 'mAnimationSpinner'");
        target.mAnimationDelaySpinner = (Spinner)finder.findRequiredView(source, 2131820687, "field 'mAnimationDelaySpinner'");
        // Despite its name, this field holds the vibration pattern spinner itself; its label is
        // mDefaultVibrationPatternText, bound further down.
        target.mDefaultVibrationPattern = (Spinner)finder.findRequiredView(source, 2131820710, "field 'mDefaultVibrationPattern'");
        // mLegal is a single TextView with no container or switch bound alongside it.
        target.mLegal = (TextView)finder.findRequiredView(source, 2131820777, "field 'mLegal'");
        // From here most settings come as a triple: a LinearLayout container, a SwitchCompat and a
        // TextView label, each looked up by its own id. Adding a toggle row means adding a field
        // of each kind here and a matching null assignment in reset.
        target.mRepeatContainer = (LinearLayout)finder.findRequiredView(source, 2131820700, "field 'mRepeatContainer'");
        // SwitchCompat is the support library widget, so the layout must declare that class or a
        // subclass of it; a platform Switch with this id would not pass the cast.
        target.mRepeatSwitch = (SwitchCompat)finder.findRequiredView(source, 2131820702, "field 'mRepeatSwitch'");
        target.mRepeatText = (TextView)finder.findRequiredView(source, 2131820701, "field 'mRepeatText'");
        target.mPrivacyModeContainer = (LinearLayout)finder.findRequiredView(source, 2131820703, "field 'mPrivacyModeContainer'");
        target.mPrivacyModeSwitch = (SwitchCompat)finder.findRequiredView(source, 2131820705, "field 'mPrivacyModeSwitch'");
        target.mPrivacyModeText = (TextView)finder.findRequiredView(source, 2131820704, "field 'mPrivacyModeText'");
        target.mQuickReplyContainer = (LinearLayout)finder.findRequiredView(source, 2131820768, "field 'mQuickReplyContainer'");
        target.mQuickReplySwitch = (SwitchCompat)finder.findRequiredView(source, 2131820770, "field 'mQuickReplySwitch'");
        target.mQuickReplyText = (TextView)finder.findRequiredView(source, 2131820769, "field 'mQuickReplyText'");
        target.mNotificationsContainer = (LinearLayout)finder.findRequiredView(source, 2131820688, "field 'mNotificationsContainer'");
        target.mNotificationsSwitch = (SwitchCompat)finder.findRequiredView(source, 2131820690, "field 'mNotificationsSwitch'");
        target.mNotificationsText = (TextView)finder.findRequiredView(source, 2131820689, "field 'mNotificationsText'");
        target.mKeyboardTypeContainer = (LinearLayout)finder.findRequiredView(source, 2131820735, "field 'mKeyboardTypeContainer'");
        target.mKeyboardTypeSwitch = (SwitchCompat)finder.findRequiredView(source, 2131820737, "field 'mKeyboardTypeSwitch'");
        target.mKeyboardTypeText = (TextView)finder.findRequiredView(source, 2131820736, "field 'mKeyboardTypeText'");
        target.mNotificationsSoundContainer = (LinearLayout)finder.findRequiredView(source, 2131820691, "field 'mNotificationsSoundContainer'");
        target.mNotificationsSoundSwitch = (SwitchCompat)finder.findRequiredView(source, 2131820693, "field 'mNotificationsSoundSwitch'");
        target.mNotificationsSoundText = (TextView)finder.findRequiredView(source, 2131820692, "field 'mNotificationsSoundText'");
        target.mNotificationsVibrationContainer = (LinearLayout)finder.findRequiredView(source, 2131820694, "field 'mNotificationsVibrationContainer'");
        target.mNotificationsVibrationSwitch = (SwitchCompat)finder.findRequiredView(source, 2131820696, "field 'mNotificationsVibrationSwitch'");
        target.mNotificationsVibrationText = (TextView)finder.findRequiredView(source, 2131820695, "field 'mNotificationsVibrationText'");
        // The spinner rows get a container field but no switch or label field, unlike the toggle
        // rows around them.
        target.mSimSelectorContainer = (LinearLayout)finder.findRequiredView(source, 2131820674, "field 'mSimSelectorContainer'");
        target.mFontTypeContainer = (LinearLayout)finder.findRequiredView(source, 2131820680, "field 'mFontTypeContainer'");
        target.mAppThemeContainer = (LinearLayout)finder.findRequiredView(source, 2131820676, "field 'mAppThemeContainer'");
        target.mAppTintContainer = (LinearLayout)finder.findRequiredView(source, 2131820678, "field 'mAppTintContainer'");
        target.mAppAnimationContainer = (LinearLayout)finder.findRequiredView(source, 2131820684, "field 'mAppAnimationContainer'");
        target.mAnimationDelayContainer = (LinearLayout)finder.findRequiredView(source, 2131820686, "field 'mAnimationDelayContainer'");
        target.mDefaultVibrationPatternContainer = (LinearLayout)finder.findRequiredView(source, 2131820708, "field 'mDefaultVibrationPatternContainer'");
        target.mDefaultVibrationPatternText = (TextView)finder.findRequiredView(source, 2131820709, "field 'mDefaultVibrationPatternText'");
        // For delivery reports the switch is bound before its container and label. Within a row
        // the order only affects which fields are already set if a later lookup throws; a full
        // bind ends the same either way.
        target.mDeliveryReportsSwitch = (SwitchCompat)finder.findRequiredView(source, 2131820722, "field 'mDeliveryReportsSwitch'");
        target.mQuickSendContainer = (LinearLayout)finder.findRequiredView(source, 2131820717, "field 'mQuickSendContainer'");
        target.mQuickSendText = (TextView)finder.findRequiredView(source, 2131820718, "field 'mQuickSendText'");
        target.mQuickSendSwitch = (SwitchCompat)finder.findRequiredView(source, 2131820719, "field 'mQuickSendSwitch'");
        target.mDeliveryReportsContainer = (LinearLayout)finder.findRequiredView(source, 2131820720, "field 'mDeliveryReportsContainer'");
        target.mDeliveryReportsText = (TextView)finder.findRequiredView(source, 2131820721, "field 'mDeliveryReportsText'");
        target.mDeliveryToastSwitch = (SwitchCompat)finder.findRequiredView(source, 2131820725, "field 'mDeliveryToastSwitch'");
        target.mDeliveryToastContainer = (LinearLayout)finder.findRequiredView(source, 2131820723, "field 'mDeliveryToastContainer'");
        target.mDeliveryToastText = (TextView)finder.findRequiredView(source, 2131820724, "field 'mDeliveryToastText'");
        target.mSendConfirmSwitch = (SwitchCompat)finder.findRequiredView(source, 2131820734, "field 'mSendConfirmSwitch'");
        target.mSendConfirmContainer = (LinearLayout)finder.findRequiredView(source, 2131820732, "field 'mSendConfirmContainer'");
        target.mSendConfirmText = (TextView)finder.findRequiredView(source, 2131820733, "field 'mSendConfirmText'");
        // As with the delivery toast and send confirm rows above, the switch comes first here, so
        // a throw on the switch lookup leaves this row's container and label unset.
        target.mMmsOverWifiSwitch = (SwitchCompat)finder.findRequiredView(source, 2131820740, "field 'mMmsOverWifiSwitch'");
        target.mMmsOverWifiContainer = (LinearLayout)finder.findRequiredView(source, 2131820738, "field 'mMmsOverWifiContainer'");
        target.mMmsOverWifiText = (TextView)finder.findRequiredView(source, 2131820739, "field 'mMmsOverWifiText'");
        // The default ringtone, LED colour and preview notification entries are plain TextViews,
        // bound without a container or switch.
        target.mDefaultRingtone = (TextView)finder.findRequiredView(source, 2131820706, "field 'mDefaultRingtone'");
        target.mDefaultLedColor = (TextView)finder.findRequiredView(source, 2131820707, "field 'mDefaultLedColor'");
        target.mPreviewNotification = (TextView)finder.findRequiredView(source, 2131820711, "field 'mPreviewNotification'");
        // The layout view with this id must be an EditText or a subclass of it; a plain TextView
        // would fail the cast.
        target.mDefaultSignature = (EditText)finder.findRequiredView(source, 2131820713, "field 'mDefaultSignature'");
        target.mForceSendMultiPartSmsAsMmsContainer = (LinearLayout)finder.findRequiredView(source, 2131820714, "field 'mForceSendMultiPartSmsAsMmsContainer'");
        target.mForceSendMultiPartSmsAsMmsSwitch = (SwitchCompat)finder.findRequiredView(source, 2131820716, "field 'mForceSendMultiPartSmsAsMmsSwitch'");
        target.mForceSendMultiPartSmsAsMmsText = (TextView)finder.findRequiredView(source, 2131820715, "field 'mForceSendMultiPartSmsAsMmsText'");
        target.mAtopLockscreenContainer = (LinearLayout)finder.findRequiredView(source, 2131820771, "field 'mAtopLockscreenContainer'");
        target.mAtopLockscreenSwitch = (SwitchCompat)finder.findRequiredView(source, 2131820773, "field 'mAtopLockscreenSwitch'");
        target.mAtopLockscreenText = (TextView)finder.findRequiredView(source, 2131820772, "field 'mAtopLockscreenText'");
        target.mWakeScreenContainer = (LinearLayout)finder.findRequiredView(source, 2131820697, "field 'mWakeScreenContainer'");
        target.mWakeScreenSwitch = (SwitchCompat)finder.findRequiredView(source, 2131820699, "field 'mWakeScreenSwitch'");
        target.mWakeScreenText = (TextView)finder.findRequiredView(source, 2131820698, "field 'mWakeScreenText'");
        target.mFullWidthMessagesContainer = (LinearLayout)finder.findRequiredView(source, 2131820744, "field 'mFullWidthMessagesContainer'");
        target.mFullWidthMessagesSwitch = (SwitchCompat)finder.findRequiredView(source, 2131820746, "field 'mFullWidthMessagesSwitch'");
        target.mFullWidthMessagesText = (TextView)finder.findRequiredView(source, 2131820745, "field 'mFullWidthMessagesText'");
        target.mLargeThreadPhotosContainer = (LinearLayout)finder.findRequiredView(source, 2131820747, "field 'mLargeThreadPhotosContainer'");
        target.mLargeThreadPhotosSwitch = (SwitchCompat)finder.findRequiredView(source, 2131820749, "field 'mLargeThreadPhotosSwitch'");
        target.mLargeThreadPhotosText = (TextView)finder.findRequiredView(source, 2131820748, "field 'mLargeThreadPhotosText'");
        target.mMessageCountContainer = (LinearLayout)finder.findRequiredView(source, 2131820750, "field 'mMessageCountContainer'");
        target.mMessageCountSwitch = (SwitchCompat)finder.findRequiredView(source, 2131820752, "field 'mMessageCountSwitch'");
        target.mMessageCountText = (TextView)finder.findRequiredView(source, 2131820751, "field 'mMessageCountText'");
        target.mConversationDateContainer = (LinearLayout)finder.findRequiredView(source, 2131820753, "field 'mConversationDateContainer'");
        target.mConversationDateSwitch = (SwitchCompat)finder.findRequiredView(source, 2131820755, "field 'mConversationDateSwitch'");
        target.mConversationDateText = (TextView)finder.findRequiredView(source, 2131820754, "field 'mConversationDateText'");
        target.mDeliveryNotificationContainer = (LinearLayout)finder.findRequiredView(source, 2131820726, "field 'mDeliveryNotificationContainer'");
        target.mDeliveryNotificationSwitch = (SwitchCompat)finder.findRequiredView(source, 2131820728, "field 'mDeliveryNotificationSwitch'");
        target.mDeliveryNotificationText = (TextView)finder.findRequiredView(source, 2131820727, "field 'mDeliveryNotificationText'");
        target.mWidgetColorContainer = (LinearLayout)finder.findRequiredView(source, 2131820756, "field 'mWidgetColorContainer'");
        target.mWidgetColorSwitch = (SwitchCompat)finder.findRequiredView(source, 2131820758, "field 'mWidgetColorSwitch'");
        target.mWidgetColorText = (TextView)finder.findRequiredView(source, 2131820757, "field 'mWidgetColorText'");
        target.mSentNotificationContainer = (LinearLayout)finder.findRequiredView(source, 2131820729, "field 'mSentNotificationContainer'");
        target.mSentNotificationSwitch = (SwitchCompat)finder.findRequiredView(source, 2131820731, "field 'mSentNotificationSwitch'");
        target.mSentNotificationText = (TextView)finder.findRequiredView(source, 2131820730, "field 'mSentNotificationText'");
        target.mNewMessageMobileOnlyContainer = (LinearLayout)finder.findRequiredView(source, 2131820759, "field 'mNewMessageMobileOnlyContainer'");
        target.mNewMessageMobileOnlySwitch = (SwitchCompat)finder.findRequiredView(source, 2131820761, "field 'mNewMessageMobileOnlySwitch'");
        target.mNewMessageMobileOnlyText = (TextView)finder.findRequiredView(source, 2131820760, "field 'mNewMessageMobileOnlyText'");
        target.mHeadsUpNotificationsContainer = (LinearLayout)finder.findRequiredView(source, 2131820762, "field 'mHeadsUpNotificationsContainer'");
        // HeadsUpNotificationsSwitchToggle calls toggle on this field without a null check, so
        // that Runnable must run only while this binding is in place.
        target.mHeadsUpNotificationsSwitch = (SwitchCompat)finder.findRequiredView(source, 2131820764, "field 'mHeadsUpNotificationsSwitch'");
        target.mHeadsUpNotificationsText = (TextView)finder.findRequiredView(source, 2131820763, "field 'mHeadsUpNotificationsText'");
        target.mConversationListDividersContainer = (LinearLayout)finder.findRequiredView(source, 2131820765, "field 'mConversationListDividersContainer'");
        target.mConversationListDividersSwitch = (SwitchCompat)finder.findRequiredView(source, 2131820767, "field 'mConversationListDividersSwitch'");
        target.mConversationListDividersText = (TextView)finder.findRequiredView(source, 2131820766, "field 'mConversationListDividersText'");
        target.mAutoCloseOnSendContainer = (LinearLayout)finder.findRequiredView(source, 2131820774, "field 'mAutoCloseOnSendContainer'");
        target.mAutoCloseOnSendSwitch = (SwitchCompat)finder.findRequiredView(source, 2131820776, "field 'mAutoCloseOnSendSwitch'");
        target.mAutoCloseOnSendText = (TextView)finder.findRequiredView(source, 2131820775, "field 'mAutoCloseOnSendText'");
        target.mForceLegacyMmsContainer = (LinearLayout)finder.findRequiredView(source, 2131820741, "field 'mForceLegacyMmsContainer'");
        target.mForceLegacyMmsSwitch = (SwitchCompat)finder.findRequiredView(source, 2131820743, "field 'mForceLegacyMmsSwitch'");
        target.mForceLegacyMmsText = (TextView)finder.findRequiredView(source, 2131820742, "field 'mForceLegacyMmsText'");
        // The font size spinner is bound near the end. The Runnable in FontSizeSpinnerSetup
        // checks this field for null before attaching its listener. So if an earlier lookup throws
        // on a first bind, the listener is not attached.
        target.mFontSizeSpinner = (Spinner)finder.findRequiredView(source, 2131820683, "field 'mFontSizeSpinner'");
        // This is the last field bound, so it is set only when every lookup above it has
        // succeeded.
        target.mFontSizeContainer = (LinearLayout)finder.findRequiredView(source, 2131820682, "field 'mFontSizeContainer'");
    }

    /**
     * Assigns null to each field that inject sets, one for one, and leaves the views themselves
     * alone. Calling it before inject, or twice, just writes the nulls again. Afterwards any code
     * reading these fields sees null, including the Runnables that use the font size spinner or
     * the heads-up switch.
     */
    public static void reset(NavigationDrawerFragment target)
    {
        // The fields are cleared in the same order that inject assigns them. This makes it easy to
        // check each binding against its null at the matching position.
        target.mSettingsScrollView = null;
        target.mFontSpinner = null;
        target.mSimSpinner = null;
        target.mThemeSpinner = null;
        target.mAppTintSpinner = null;
        target.mAnimationSpinner = null;
        target.mAnimationDelaySpinner = null;
        target.mDefaultVibrationPattern = null;
        target.mLegal = null;
        target.mRepeatContainer = null;
        target.mRepeatSwitch = null;
        target.mRepeatText = null;
        target.mPrivacyModeContainer = null;
        target.mPrivacyModeSwitch = null;
        target.mPrivacyModeText = null;
        target.mQuickReplyContainer = null;
        target.mQuickReplySwitch = null;
        target.mQuickReplyText = null;
        target.mNotificationsContainer = null;
        target.mNotificationsSwitch = null;
        target.mNotificationsText = null;
        target.mKeyboardTypeContainer = null;
        target.mKeyboardTypeSwitch = null;
        target.mKeyboardTypeText = null;
        target.mNotificationsSoundContainer = null;
        target.mNotificationsSoundSwitch = null;
        target.mNotificationsSoundText = null;
        target.mNotificationsVibrationContainer = null;
        target.mNotificationsVibrationSwitch = null;
        target.mNotificationsVibrationText = null;
        target.mSimSelectorContainer = null;
        target.mFontTypeContainer = null;
        target.mAppThemeContainer = null;
        target.mAppTintContainer = null;
        target.mAppAnimationContainer = null;
        target.mAnimationDelayContainer = null;
        target.mDefaultVibrationPatternContainer = null;
        target.mDefaultVibrationPatternText = null;
        // Keep this list in step with inject: a field added there but not here still points at its
        // old view after reset.
        target.mDeliveryReportsSwitch = null;
        target.mQuickSendContainer = null;
        target.mQuickSendText = null;
        target.mQuickSendSwitch = null;
        target.mDeliveryReportsContainer = null;
        target.mDeliveryReportsText = null;
        target.mDeliveryToastSwitch = null;
        target.mDeliveryToastContainer = null;
        target.mDeliveryToastText = null;
        target.mSendConfirmSwitch = null;
        target.mSendConfirmContainer = null;
        target.mSendConfirmText = null;
        target.mMmsOverWifiSwitch = null;
        target.mMmsOverWifiContainer = null;
        target.mMmsOverWifiText = null;
        target.mDefaultRingtone = null;
        target.mDefaultLedColor = null;
        target.mPreviewNotification = null;
        target.mDefaultSignature = null;
        target.mForceSendMultiPartSmsAsMmsContainer = null;
        target.mForceSendMultiPartSmsAsMmsSwitch = null;
        target.mForceSendMultiPartSmsAsMmsText = null;
        target.mAtopLockscreenContainer = null;
        target.mAtopLockscreenSwitch = null;
        target.mAtopLockscreenText = null;
        target.mWakeScreenContainer = null;
        target.mWakeScreenSwitch = null;
        target.mWakeScreenText = null;
        target.mFullWidthMessagesContainer = null;
        target.mFullWidthMessagesSwitch = null;
        target.mFullWidthMessagesText = null;
        target.mLargeThreadPhotosContainer = null;
        target.mLargeThreadPhotosSwitch = null;
        target.mLargeThreadPhotosText = null;
        target.mMessageCountContainer = null;
        target.mMessageCountSwitch = null;
        target.mMessageCountText = null;
        target.mConversationDateContainer = null;
        target.mConversationDateSwitch = null;
        target.mConversationDateText = null;
        target.mDeliveryNotificationContainer = null;
        target.mDeliveryNotificationSwitch = null;
        target.mDeliveryNotificationText = null;
        target.mWidgetColorContainer = null;
        target.mWidgetColorSwitch = null;
        target.mWidgetColorText = null;
        target.mSentNotificationContainer = null;
        target.mSentNotificationSwitch = null;
        target.mSentNotificationText = null;
        target.mNewMessageMobileOnlyContainer = null;
        target.mNewMessageMobileOnlySwitch = null;
        target.mNewMessageMobileOnlyText = null;
        target.mHeadsUpNotificationsContainer = null;
        // Once this field is cleared, HeadsUpNotificationsSwitchToggle must not run, because it
        // calls toggle on this field directly.
        target.mHeadsUpNotificationsSwitch = null;
        target.mHeadsUpNotificationsText = null;
        target.mConversationListDividersContainer = null;
        target.mConversationListDividersSwitch = null;
        target.mConversationListDividersText = null;
        target.mAutoCloseOnSendContainer = null;
        target.mAutoCloseOnSendSwitch = null;
        target.mAutoCloseOnSendText = null;
        target.mForceLegacyMmsContainer = null;
        target.mForceLegacyMmsSwitch = null;
        target.mForceLegacyMmsText = null;
        // With this field null, FontSizeSpinnerSetup's run checks it first and skips attaching the
        // font size listener.
        target.mFontSizeSpinner = null;
        // This is the last field cleared, matching the last one bound in inject.
        target.mFontSizeContainer = null;
    }
}
