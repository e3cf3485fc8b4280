package com.project.materialmessaging.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.provider.Settings;
import android.telephony.SubscriptionManager;
import android.text.InputType;
import android.text.TextUtils;

import com.project.materialmessaging.R;

import java.util.Random;

/**
 * Every user setting of the app, kept in one SharedPreferences file. Global settings use a plain
 * key; per-thread settings append the thread id to their key ("THREAD_COLOR" + id). The enums
 * below are indexed by spinner positions, so their declaration order matches the string arrays
 * in res/values/arrays_settings.xml. Getters called before init return the defaults.
 */
public class Preferences {

    public static Preferences sInstance = new Preferences();

    static final String PREFERENCES_NAME = "material_messaging_preferences";

    // Keys other classes listen for through prefs.registerOnSharedPreferenceChangeListener.
    public static final String NOTIFICATIONS_ENABLED = "NOTIFICATIONS_ENABLED";
    public static final String KEYBOARD_TYPE = "KEYBOARD_TYPE";
    public static final String THREAD_COLOR = "THREAD_COLOR";

    static final String NOTIFICATIONS_SOUND = "NOTIFICATIONS_SOUND";
    static final String NOTIFICATIONS_VIBRATION = "NOTIFICATIONS_VIBRATION";
    static final String DEFAULT_NOTIFICATION = "DEFAULT_NOTIFICATION";
    static final String DEFAULT_LED_COLOR = "DEFAULT_LED_COLOR";
    static final String DEFAULT_VIBRATION_PATTERN = "DEFAULT_VIBRATION_PATTERN";
    static final String CUSTOM_VIBRATION_PATTERN = "CUSTOM_VIBRATION_PATTERN";
    static final String HEADS_UP = "HEADS_UP";
    static final String PRIVACY_MODE = "PRIVACY_MODE";
    static final String AUTO_QUICK_REPLY_POPUP = "AUTO_QUICK_REPLY_POPUP";
    static final String ATOP_LOCKSCREEN = "ATOP_LOCKSCREEN";
    static final String QUICK_SEND_NOTIFICATION = "QUICK_SEND_NOTIFICATION";
    static final String WAKE_SCREEN = "WAKE_SCREEN";
    static final String REPEAT_NOTIFICATIONS = "REPEAT_NOTIFICATIONS";
    static final String DELIVERY_REPORTS = "DELIVERY_REPORTS";
    static final String DELIVERY_TOAST = "DELIVERY_TOAST";
    static final String DELIVERY_NOTIFICATION = "DELIVERY_NOTIFICATION";
    static final String SENT_NOTIFICATION = "SENT_NOTIFICATION";
    static final String SEND_CONFIRM = "SEND_CONFIRM";
    static final String AUTO_CLOSE_ON_SEND = "AUTO_CLOSE_ON_SEND";
    static final String CONVERSATION_DATE = "CONVERSATION_DATE";
    static final String CONVERSATION_LIST_DIVIDERS = "CONVERSATION_LIST_DIVIDERS";
    static final String FULL_WIDTH_MESSAGES = "FULL_WIDTH_MESSAGES";
    static final String LARGE_THREAD_PHOTOS = "LARGE_THREAD_PHOTOS";
    static final String MESSAGE_COUNT = "MESSAGE_COUNT";
    static final String NEW_MESSAGE_MOBILE_ONLY = "NEW_MESSAGE_MOBILE_ONLY";
    static final String WIDGET_COLOR = "WIDGET_COLOR";
    static final String FORCE_LEGACY_MMS = "FORCE_LEGACY_MMS";
    static final String FORCE_MULTIPART_AS_MMS = "FORCE_MULTIPART_AS_MMS";
    static final String SPRINT_MMS_OVER_WIFI = "SPRINT_MMS_OVER_WIFI";
    static final String FINGERPRINT = "FINGERPRINT";
    static final String DEFAULT_SIGNATURE = "DEFAULT_SIGNATURE";
    static final String SELECTED_SIM_INDEX = "SELECTED_SIM_INDEX";
    static final String THEME = "THEME";
    static final String APP_TINT = "APP_TINT";
    static final String FONT_TYPE = "FONT_TYPE";
    static final String FONT_SIZE = "FONT_SIZE";
    static final String ANIMATION = "ANIMATION";
    static final String ANIMATION_DELAY = "ANIMATION_DELAY";
    static final String LONG_PRESS_TO_SCHEDULE_DIALOG_SHOWN = "LONG_PRESS_TO_SCHEDULE_DIALOG_SHOWN";
    static final String CONTACT_INFO_DIALOG_SHOWN = "CONTACT_INFO_DIALOG_SHOWN";
    static final String MMS_OVER_WIFI_DIALOG_SHOWN = "MMS_OVER_WIFI_DIALOG_SHOWN";

    static final String THREAD_NOTIFICATIONS = "THREAD_NOTIFICATIONS";
    static final String THREAD_NOTIFICATION_SOUND = "THREAD_NOTIFICATION_SOUND";
    static final String THREAD_NOTIFICATION_VIBRATION = "THREAD_NOTIFICATION_VIBRATION";
    static final String THREAD_RINGTONE = "THREAD_RINGTONE";
    static final String THREAD_LED_COLOR = "THREAD_LED_COLOR";
    static final String THREAD_VIBRATION_PATTERN = "THREAD_VIBRATION_PATTERN";
    static final String THREAD_CUSTOM_VIBRATION_PATTERN = "THREAD_CUSTOM_VIBRATION_PATTERN";
    static final String THREAD_SIGNATURE = "THREAD_SIGNATURE";
    static final String THREAD_BUBBLES = "THREAD_BUBBLES";
    static final String THREAD_HAS_FAILED = "THREAD_HAS_FAILED";

    /** Used for the custom pattern until one is stored: off, on, off, on in milliseconds. */
    static final String DEFAULT_CUSTOM_VIBRATION_PATTERN = "0,300,200,300";

    /** Thread colours handed out when a thread gets a colour of its own (material 500 tones). */
    static final int[] CONTACT_COLORS = {
            0xFFF44336, 0xFFE91E63, 0xFF9C27B0, 0xFF673AB7, 0xFF3F51B5, 0xFF2196F3,
            0xFF03A9F4, 0xFF00BCD4, 0xFF009688, 0xFF4CAF50, 0xFF8BC34A, 0xFFFF9800,
            0xFFFF5722, 0xFF795548, 0xFF607D8B
    };

    /** Null until init; getters then answer with their defaults. */
    public SharedPreferences prefs;

    private final Random mRandom = new Random();

    public void init(Context context) {
        prefs = context.getApplicationContext()
                .getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    // ----- storage helpers -----

    private boolean getBoolean(String key, boolean defaultValue) {
        return prefs == null ? defaultValue : prefs.getBoolean(key, defaultValue);
    }

    private int getInt(String key, int defaultValue) {
        return prefs == null ? defaultValue : prefs.getInt(key, defaultValue);
    }

    private String getString(String key, String defaultValue) {
        return prefs == null ? defaultValue : prefs.getString(key, defaultValue);
    }

    private boolean contains(String key) {
        return prefs != null && prefs.contains(key);
    }

    private void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    private void putInt(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    private void putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    /** Enums are stored by name, so a stored value survives reordering; unknown names give the default. */
    private <E extends Enum<E>> E getEnum(String key, Class<E> type, E defaultValue) {
        String name = getString(key, null);
        if (name == null) return defaultValue;
        try {
            return Enum.valueOf(type, name);
        } catch (IllegalArgumentException e) {
            return defaultValue;
        }
    }

    private void putEnum(String key, Enum<?> value) {
        putString(key, value.name());
    }

    /**
     * Checks a "shown once" flag: the first call answers false and records the dialog as shown,
     * so the caller shows it exactly once.
     */
    private boolean checkAndMarkShown(String key) {
        boolean shown = getBoolean(key, false);
        if (!shown && prefs != null) putBoolean(key, true);
        return shown;
    }

    // ----- notifications -----

    public boolean getNotificationsEnabled() {
        return getBoolean(NOTIFICATIONS_ENABLED, true);
    }

    public void setNotificationsEnabled(boolean enabled) {
        putBoolean(NOTIFICATIONS_ENABLED, enabled);
    }

    public boolean getNotificationsSoundEnabled() {
        return getBoolean(NOTIFICATIONS_SOUND, true);
    }

    public void setNotificationsSoundEnabled(boolean enabled) {
        putBoolean(NOTIFICATIONS_SOUND, enabled);
    }

    public boolean getNotificationsVibrationEnabled() {
        return getBoolean(NOTIFICATIONS_VIBRATION, true);
    }

    public void setNotificationsVibrationEnabled(boolean enabled) {
        putBoolean(NOTIFICATIONS_VIBRATION, enabled);
    }

    /** Stores the ringtone picked for every thread that has none of its own. */
    public void setDefaultNotification(String uri) {
        putString(DEFAULT_NOTIFICATION, uri);
    }

    public int getDefaultLedColor() {
        return getInt(DEFAULT_LED_COLOR, Color.WHITE);
    }

    public void setDefaultLedColor(int color) {
        putInt(DEFAULT_LED_COLOR, color);
    }

    public VibrationPattern getDefaultVibrationPattern() {
        return getEnum(DEFAULT_VIBRATION_PATTERN, VibrationPattern.class, VibrationPattern.DEFAULT);
    }

    public void setDefaultVibrationPattern(VibrationPattern pattern) {
        putEnum(DEFAULT_VIBRATION_PATTERN, pattern);
    }

    /** Comma-separated milliseconds ("off,on,off,on...") used by VibrationPattern.CUSTOM. */
    public String getCustomVibrationPattern() {
        return getString(CUSTOM_VIBRATION_PATTERN, DEFAULT_CUSTOM_VIBRATION_PATTERN);
    }

    public boolean headsUpNotifications() {
        return getBoolean(HEADS_UP, true);
    }

    public void setHeadsUpNotifications(boolean enabled) {
        putBoolean(HEADS_UP, enabled);
    }

    public boolean privacyMode() {
        return getBoolean(PRIVACY_MODE, false);
    }

    public void setPrivacyMode(boolean enabled) {
        putBoolean(PRIVACY_MODE, enabled);
    }

    public boolean getAutoQuickReplyPopup() {
        return getBoolean(AUTO_QUICK_REPLY_POPUP, false);
    }

    public void setAutoQuickReplyPopup(boolean enabled) {
        putBoolean(AUTO_QUICK_REPLY_POPUP, enabled);
    }

    public boolean atopLockscreen() {
        return getBoolean(ATOP_LOCKSCREEN, false);
    }

    public void setAtopLockscreen(boolean enabled) {
        putBoolean(ATOP_LOCKSCREEN, enabled);
    }

    public boolean getQuickSendNotification() {
        return getBoolean(QUICK_SEND_NOTIFICATION, false);
    }

    public void setQuickSendNotification(boolean enabled) {
        putBoolean(QUICK_SEND_NOTIFICATION, enabled);
    }

    public boolean wakeScreen() {
        return getBoolean(WAKE_SCREEN, false);
    }

    public void setWakeScreen(boolean enabled) {
        putBoolean(WAKE_SCREEN, enabled);
    }

    public boolean repeatNotifications() {
        return getBoolean(REPEAT_NOTIFICATIONS, false);
    }

    public void setRepeatNotifications(boolean enabled) {
        putBoolean(REPEAT_NOTIFICATIONS, enabled);
    }

    // ----- sending and delivery -----

    public boolean getDeliveryReports() {
        return getBoolean(DELIVERY_REPORTS, false);
    }

    public void setDeliveryReports(boolean enabled) {
        putBoolean(DELIVERY_REPORTS, enabled);
    }

    public boolean getDeliveryToast() {
        return getBoolean(DELIVERY_TOAST, true);
    }

    public void setDeliveryToast(boolean enabled) {
        putBoolean(DELIVERY_TOAST, enabled);
    }

    public boolean deliveryNotification() {
        return getBoolean(DELIVERY_NOTIFICATION, false);
    }

    public void setDeliveryNotification(boolean enabled) {
        putBoolean(DELIVERY_NOTIFICATION, enabled);
    }

    public boolean sentNotification() {
        return getBoolean(SENT_NOTIFICATION, false);
    }

    public void setSentNotification(boolean enabled) {
        putBoolean(SENT_NOTIFICATION, enabled);
    }

    public boolean sendConfirm() {
        return getBoolean(SEND_CONFIRM, false);
    }

    public void setSendConfirm(boolean enabled) {
        putBoolean(SEND_CONFIRM, enabled);
    }

    public boolean autoCloseOnSend() {
        return getBoolean(AUTO_CLOSE_ON_SEND, true);
    }

    public void setAutoCloseOnSend(boolean enabled) {
        putBoolean(AUTO_CLOSE_ON_SEND, enabled);
    }

    public boolean forceLegacyMms() {
        return getBoolean(FORCE_LEGACY_MMS, false);
    }

    public void setForceLegacyMms(boolean enabled) {
        putBoolean(FORCE_LEGACY_MMS, enabled);
    }

    public boolean getForceSendMultiPartSmsAsMms() {
        return getBoolean(FORCE_MULTIPART_AS_MMS, false);
    }

    public void setForceSendMultiPartSmsAsMms(boolean enabled) {
        putBoolean(FORCE_MULTIPART_AS_MMS, enabled);
    }

    public boolean sprintMmsOverWifi() {
        return getBoolean(SPRINT_MMS_OVER_WIFI, false);
    }

    public void setSprintMmsOverWifi(boolean enabled) {
        putBoolean(SPRINT_MMS_OVER_WIFI, enabled);
    }

    public String getDefaultSignature() {
        return getString(DEFAULT_SIGNATURE, "");
    }

    public void setDefaultSignature(String signature) {
        putString(DEFAULT_SIGNATURE, signature);
    }

    /**
     * Zero-based SIM slot used for sending. A stored index past the active subscriptions (a SIM
     * was removed) falls back to the first one.
     */
    public int getSelectedSimIndex(Context context) {
        int index = getInt(SELECTED_SIM_INDEX, 0);
        return index < simCount(context) ? index : 0;
    }

    public void setSelectedSimIndex(Context context, int index) {
        putInt(SELECTED_SIM_INDEX, Math.max(0, Math.min(index, simCount(context) - 1)));
    }

    private static int simCount(Context context) {
        try {
            int count = SubscriptionManager.from(context).getActiveSubscriptionInfoCount();
            return Math.max(1, count);
        } catch (Throwable e) {
            // No phone-state permission or no telephony: one SIM is assumed.
            return 1;
        }
    }

    // ----- keyboard -----

    /** Input type of the message editor; ThreadFragment re-reads it on KEYBOARD_TYPE changes. */
    public int getKeyboardType() {
        return getInt(KEYBOARD_TYPE, getSmileyKeyboard());
    }

    public void setKeyboardType(int inputType) {
        putInt(KEYBOARD_TYPE, inputType);
    }

    /** Short-message variation: keyboards show a smiley key in place of enter. */
    public int getSmileyKeyboard() {
        return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_SHORT_MESSAGE
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT
                | InputType.TYPE_TEXT_FLAG_MULTI_LINE;
    }

    /** Plain multi-line text: keyboards show the enter key. */
    public int getTextKeyboard() {
        return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT | InputType.TYPE_TEXT_FLAG_MULTI_LINE;
    }

    /** Same keyboard as getTextKeyboard. */
    public int getSpaceKeyboard() {
        return getTextKeyboard();
    }

    // ----- look -----

    public Theme getTheme() {
        return getEnum(THEME, Theme.class, Theme.INDIGO);
    }

    public void setTheme(Theme theme) {
        putEnum(THEME, theme);
    }

    public AppTint getAppTint() {
        return getEnum(APP_TINT, AppTint.class, AppTint.LIGHT);
    }

    public void setAppTint(AppTint appTint) {
        putEnum(APP_TINT, appTint);
    }

    public FontType getFontType() {
        return getEnum(FONT_TYPE, FontType.class, FontType.SYSTEM);
    }

    public void setFontType(FontType fontType) {
        putEnum(FONT_TYPE, fontType);
    }

    public TextSizeType getFontSize() {
        return getEnum(FONT_SIZE, TextSizeType.class, TextSizeType.NORMAL);
    }

    public void setFontSize(TextSizeType size) {
        putEnum(FONT_SIZE, size);
    }

    /** Same setting as setFontSize(TextSizeType); the constants share their names. */
    public void setFontSize(FontSize size) {
        setFontSize(TextSizeType.valueOf(size.name()));
    }

    public AnimationType getAnimation() {
        return getEnum(ANIMATION, AnimationType.class, AnimationType.SLIDE);
    }

    public void setAnimation(AnimationType animation) {
        putEnum(ANIMATION, animation);
    }

    /** Same setting as setAnimation(AnimationType); the constants share their names. */
    public void setAnimation(Animation animation) {
        setAnimation(AnimationType.valueOf(animation.name()));
    }

    public AnimationDelayType getAnimationDelay() {
        return getEnum(ANIMATION_DELAY, AnimationDelayType.class, AnimationDelayType.NORMAL);
    }

    public void setAnimationDelay(AnimationDelayType delay) {
        putEnum(ANIMATION_DELAY, delay);
    }

    public boolean conversationDate() {
        return getBoolean(CONVERSATION_DATE, true);
    }

    public void setConversationDate(boolean enabled) {
        putBoolean(CONVERSATION_DATE, enabled);
    }

    public boolean conversationListDividers() {
        return getBoolean(CONVERSATION_LIST_DIVIDERS, true);
    }

    public void setConversationListDividers(boolean enabled) {
        putBoolean(CONVERSATION_LIST_DIVIDERS, enabled);
    }

    public boolean fullWidthMessages() {
        return getBoolean(FULL_WIDTH_MESSAGES, false);
    }

    public void setFullWidthMessages(boolean enabled) {
        putBoolean(FULL_WIDTH_MESSAGES, enabled);
    }

    public boolean largeThreadPhotos() {
        return getBoolean(LARGE_THREAD_PHOTOS, false);
    }

    public void setLargeThreadPhotos(boolean enabled) {
        putBoolean(LARGE_THREAD_PHOTOS, enabled);
    }

    public boolean messageCount() {
        return getBoolean(MESSAGE_COUNT, false);
    }

    public void setMessageCount(boolean enabled) {
        putBoolean(MESSAGE_COUNT, enabled);
    }

    public boolean newMessageMobileOnly() {
        return getBoolean(NEW_MESSAGE_MOBILE_ONLY, false);
    }

    public void setNewMessageMobileOnly(boolean enabled) {
        putBoolean(NEW_MESSAGE_MOBILE_ONLY, enabled);
    }

    public boolean widgetColor() {
        return getBoolean(WIDGET_COLOR, true);
    }

    public void setWidgetColor(boolean enabled) {
        putBoolean(WIDGET_COLOR, enabled);
    }

    public boolean isFingerprintEnabled() {
        return getBoolean(FINGERPRINT, false);
    }

    public void setFingerprint(boolean enabled) {
        putBoolean(FINGERPRINT, enabled);
    }

    // ----- one-time hints -----

    public boolean getLongPressToScheduleDialogShown() {
        return checkAndMarkShown(LONG_PRESS_TO_SCHEDULE_DIALOG_SHOWN);
    }

    public boolean getContactInfoDialogShown() {
        return checkAndMarkShown(CONTACT_INFO_DIALOG_SHOWN);
    }

    public boolean getMmsOverWifiDialogShown() {
        return checkAndMarkShown(MMS_OVER_WIFI_DIALOG_SHOWN);
    }

    // ----- per thread -----

    /**
     * The thread's own colour. Without one, Color.WHITE ("no thread colour") is answered, unless
     * assignIfMissing is set for a stored thread (id above 0): then a colour is picked at random
     * from CONTACT_COLORS and stored, which notifies "THREAD_COLOR" + id listeners.
     */
    public int getContactColor(int threadId, boolean assignIfMissing) {
        String key = THREAD_COLOR + threadId;
        if (contains(key)) return getInt(key, Color.WHITE);
        if (assignIfMissing && threadId > 0 && prefs != null) {
            int color = CONTACT_COLORS[mRandom.nextInt(CONTACT_COLORS.length)];
            putInt(key, color);
            return color;
        }
        return Color.WHITE;
    }

    public void setContactColor(int threadId, int color) {
        putInt(THREAD_COLOR + threadId, color);
    }

    public boolean isContactColorDefault(int threadId) {
        return getContactColor(threadId, false) == Color.WHITE;
    }

    /** Removing the key notifies listeners of "THREAD_COLOR" + threadId. */
    public void clearContactColor(int threadId) {
        prefs.edit().remove(THREAD_COLOR + threadId).apply();
    }

    public boolean isThreadsNotificationsEnabled(long threadId) {
        return getBoolean(THREAD_NOTIFICATIONS + threadId, true);
    }

    public void setThreadsNotificaitionsEnabled(int threadId, boolean enabled) {
        putBoolean(THREAD_NOTIFICATIONS + threadId, enabled);
    }

    public boolean isThreadsNotificationSoundEnabled(long threadId) {
        return getBoolean(THREAD_NOTIFICATION_SOUND + threadId, true);
    }

    public void setThreadsNotificationSoundEnabled(int threadId, boolean enabled) {
        putBoolean(THREAD_NOTIFICATION_SOUND + threadId, enabled);
    }

    public boolean isThreadsNotificationVibrationEnabled(long threadId) {
        return getBoolean(THREAD_NOTIFICATION_VIBRATION + threadId, true);
    }

    public void setThreadsNotificationVibrationEnabled(int threadId, boolean enabled) {
        putBoolean(THREAD_NOTIFICATION_VIBRATION + threadId, enabled);
    }

    /**
     * The thread's ringtone, else the default picked in settings, else the system notification
     * sound.
     */
    public String getThreadsRingtonUri(long threadId) {
        String uri = getString(THREAD_RINGTONE + threadId, null);
        if (TextUtils.isEmpty(uri)) uri = getString(DEFAULT_NOTIFICATION, null);
        if (TextUtils.isEmpty(uri)) uri = Settings.System.DEFAULT_NOTIFICATION_URI.toString();
        return uri;
    }

    public void setThreadsRingtoneUri(String uri, int threadId) {
        putString(THREAD_RINGTONE + threadId, uri);
    }

    /** The thread's LED colour, else the default LED colour. */
    public int getThreadsLedColor(long threadId) {
        return getInt(THREAD_LED_COLOR + threadId, getDefaultLedColor());
    }

    public void setThreadsLedColor(int threadId, int color) {
        putInt(THREAD_LED_COLOR + threadId, color);
    }

    /** Stores a position of R.array.vibrationPatterns (= a VibrationPattern ordinal). */
    public void setThreadsVibratePattern(int threadId, int position) {
        putInt(THREAD_VIBRATION_PATTERN + threadId, position);
    }

    /** The thread's pattern, else the default pattern chosen in settings. */
    public VibrationPattern getThreadSpecificVibrationPattern(int threadId) {
        int position = getInt(THREAD_VIBRATION_PATTERN + threadId, -1);
        VibrationPattern[] patterns = VibrationPattern.values();
        if (position < 0 || position >= patterns.length) return getDefaultVibrationPattern();
        return patterns[position];
    }

    /** The thread's custom pattern string, else the global custom pattern. */
    public String getCustomThreadSpecificVibrationPattern(int threadId) {
        return getString(THREAD_CUSTOM_VIBRATION_PATTERN + threadId, getCustomVibrationPattern());
    }

    /** The thread's signature, else the default signature. */
    public String getThreadSpecificSignature(int threadId) {
        return getString(THREAD_SIGNATURE + threadId, getDefaultSignature());
    }

    public void setThreadSpecificSignature(int threadId, String signature) {
        putString(THREAD_SIGNATURE + threadId, signature);
    }

    public boolean getBubblesEnabled(int threadId) {
        return getBoolean(THREAD_BUBBLES + threadId, true);
    }

    public void setBubblesEnabled(int threadId, boolean enabled) {
        putBoolean(THREAD_BUBBLES + threadId, enabled);
    }

    public void setHasFailedMessages(int threadId, boolean failed) {
        putBoolean(THREAD_HAS_FAILED + threadId, failed);
    }

    // ----- enums (order = order of the string arrays that index them) -----

    /** Colour scheme; R.array.theme_titles. Each has a light and a dark style, chosen by AppTint. */
    public enum Theme {
        INDIGO(R.style.Messaging_Indigo_Light, R.style.Messaging_Indigo_Dark),
        TEAL(R.style.Messaging_Teal_Light, R.style.Messaging_Teal_Dark),
        RED(R.style.Messaging_Red_Light, R.style.Messaging_Red_Dark),
        BLACK(R.style.Messaging_Black_Light, R.style.Messaging_Black_Dark);

        private final int mLightStyle;
        private final int mDarkStyle;

        Theme(int lightStyle, int darkStyle) {
            mLightStyle = lightStyle;
            mDarkStyle = darkStyle;
        }

        /** The theme style resource for the current app tint. */
        public int style() {
            return sInstance.getAppTint() == AppTint.DARK ? mDarkStyle : mLightStyle;
        }
    }

    /** Background shade of lists and editor; R.array.settings_themes. */
    public enum AppTint {
        LIGHT, GRAY, LIGHT_GRAY, DARK
    }

    /** Typeface of the app's text; R.array.settings_text_fonts. SYSTEM uses the platform font. */
    public enum FontType {
        SYSTEM(null),
        SANS_LIGHT("roboto_thin.ttf");

        private final String mAssetPath;

        FontType(String assetPath) {
            mAssetPath = assetPath;
        }

        /** Path of the font file under assets/, or null for the platform font. */
        public String assetPath() {
            return mAssetPath;
        }
    }

    /** Text size relative to the layouts' sizes; R.array.settings_text_sizes. */
    public enum TextSizeType {
        SMALL(0.85f), NORMAL(1.0f), LARGE(1.15f), LARGEST(1.3f);

        private final float mScale;

        TextSizeType(float scale) {
            mScale = scale;
        }

        public float scale() {
            return mScale;
        }
    }

    /** The same choices as TextSizeType under the name the older settings listener uses. */
    public enum FontSize {
        SMALL, NORMAL, LARGE, LARGEST
    }

    /** Page transition of the main pager; R.array.settings_animations. */
    public enum AnimationType {
        SLIDE, ROTATION
    }

    /** The same choices as AnimationType under the name the older listeners use. */
    public enum Animation {
        SLIDE, ROTATION
    }

    /** Wait before thread content appears after a page change; R.array.settings_delays. */
    public enum AnimationDelayType {
        NONE(0), SHORT(150), NORMAL(300), LONG(600);

        private final long mMilliseconds;

        AnimationDelayType(long milliseconds) {
            mMilliseconds = milliseconds;
        }

        public long milliseconds() {
            return mMilliseconds;
        }
    }

    /**
     * Notification vibration; R.array.vibration_pattern_titles and R.array.vibrationPatterns.
     * Patterns alternate off and on durations in milliseconds, starting with a delay.
     */
    public enum VibrationPattern {
        DEFAULT(new long[]{0, 250, 250, 250}),
        SHORT(new long[]{0, 150}),
        LONG(new long[]{0, 800}),
        DOUBLE(new long[]{0, 200, 150, 200}),
        TRIPLE(new long[]{0, 150, 100, 150, 100, 150}),
        HEARTBEAT(new long[]{0, 100, 120, 300}),
        CUSTOM(null);

        private final long[] mPattern;

        VibrationPattern(long[] pattern) {
            mPattern = pattern;
        }

        /** CUSTOM answers the stored custom pattern parsed from its comma-separated form. */
        public long[] pattern() {
            if (mPattern != null) return mPattern.clone();
            String[] parts = sInstance.getCustomVibrationPattern().split(",");
            long[] pattern = new long[parts.length];
            for (int i = 0; i < parts.length; i++) {
                try {
                    pattern[i] = Long.parseLong(parts[i].trim());
                } catch (NumberFormatException e) {
                    pattern[i] = 0;
                }
            }
            return pattern;
        }
    }
}
