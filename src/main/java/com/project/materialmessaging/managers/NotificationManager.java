/*
 * Builds and posts the app's status-bar notifications: per-thread new-message alerts, a summary
 * that replaces them when several threads have alerts showing, minute-by-minute repeats,
 * failed-send and SMS-status alerts, a preview, and an ongoing quick-send entry.
 * sendMessageNotification is the main path: it checks preferences, picks summary or per-thread
 * through multipleNotificationsShowing, builds the notification in prepNotification, posts it,
 * then schedules a repeat and runs wake-screen and mirroring. Every instance method reads
 * mContext, so init must run first. Ids are the thread id for regular alerts, thread id plus 5000
 * for failures, and negative constants for the summary, quick send and preview.
 */
package com.project.materialmessaging.managers;

import android.annotation.TargetApi;
import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.service.notification.StatusBarNotification;

import com.project.materialmessaging.MaterialMessagingApp;
import com.project.materialmessaging.Messager;
import com.project.materialmessaging.R;
import com.project.materialmessaging.caches.ConversationsCache;
import com.project.materialmessaging.fragments.callbacks.ContactImageListener;
import com.project.materialmessaging.fragments.classes.MessageThread;
import com.project.materialmessaging.utils.ContactUtils;
import com.project.materialmessaging.utils.Emoji;
import com.project.materialmessaging.utils.Preferences;
import com.project.materialmessaging.utils.ThreadUtils;
import com.pushbullet.android.extension.MessagingExtension;
import com.splunk.mint.Mint;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Random;
import java.util.concurrent.TimeUnit;

public class NotificationManager {

    /**
     * Delay in milliseconds before a repeat reminder is re-posted; 60000 ms is one minute.
     */
    private static final int REPLAY_DELAY = 60000;

    public static final String THREAD_TO_OPEN =
            "com.project.materialmessaging.THREAD_TO_OPEN";

    /**
     * Negative notification ids for the summary and quick-send entries; the summary id is also
     * passed as a thread id, so it reaches per-thread preference lookups and the content intent's
     * extra.
     */
    private static final int MULTIPLE_NEW_MESSAGES = -111;
    private static final int QUICK_SEND = -222;
    /**
     * Created eagerly, but mContext stays null until init is called.
     */
    public static NotificationManager sInstance = new NotificationManager();

    Application mContext;

    /**
     * Cancels every active notification of this app by id, including quick-send and failure
     * alerts, not only per-thread ones. Below API 23 it does nothing, since getActiveNotifications
     * needs API 23.
     */
    @TargetApi(23)
    private void clearRegularNotifications() {
        if (Build.VERSION.SDK_INT >= 23) {
            for (StatusBarNotification sbn :
                    MaterialMessagingApp.getNotificationManager().getActiveNotifications()) {
                MaterialMessagingApp.getNotificationManager().cancel(sbn.getId());
            }
        }
    }

    /**
     * Joins contact names for each number with ", ", then cuts the trailing separator: {A, B}
     * gives "A, B, " and then "A, B". Order follows HashSet iteration. The set must be non-empty,
     * since an empty one makes substring get an end of -2 and throw.
     */
    private static String getFromName(Context context, HashSet senders) {
        String from = "";

        Iterator iterator = senders.iterator();
        while (iterator.hasNext()) {
            from = from + ContactUtils.contactNameFromNumber(context,
                    (String) iterator.next()) + ", ";
        }

        from = from.substring(0, from.length() - ", ".length());
        from = from.trim();
        return from;
    }

    /**
     * Parses each comma-split entry as a long after trimming spaces, so "0, 200, 100" gives {0,
     * 200, 100}. A non-numeric entry ends the loop at that point and leaves it and all later slots
     * 0: "0,x,100" gives {0, 0, 0}.
     */
    private static long[] getVibrationPattern(ArrayList vibrationPatternArrayList) {
        long[] vibrationPattern = new long[vibrationPatternArrayList.size()];
        try {
            for (int i = 0; i < vibrationPatternArrayList.size(); i++) {
                vibrationPattern[i] = Long.parseLong(((String) vibrationPatternArrayList.get(i)).trim());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return vibrationPattern;
    }

    /**
     * True when the summary id is among the active notifications; always false below API 23.
     */
    @TargetApi(23)
    private boolean multipleMessagesNotificationShowing() {
        boolean contains = false;
        if (Build.VERSION.SDK_INT >= 23) {
            for (StatusBarNotification sbn :
                    MaterialMessagingApp.getNotificationManager().getActiveNotifications()) {
                if (MULTIPLE_NEW_MESSAGES == sbn.getId()) {
                    contains = true;
                }
            }
        }

        return contains;
    }

    /**
     * Below API 23 this is always false, so each thread keeps its own notification. Passing
     * MULTIPLE_NEW_MESSAGES always answers true, so a repeat of the summary stays a summary, and
     * while the summary shows, a message in any thread keeps to it.
     */
    @TargetApi(23)
    private boolean multipleNotificationsShowing(long threadId) {
        boolean shouldShowSummary = false;
        if (Build.VERSION.SDK_INT >= 23) {
            final HashSet notificationThreads = ThreadUtils.getAllThreadIds(mContext);
            boolean previouslyShowingMultipleMessages = threadId == MULTIPLE_NEW_MESSAGES
                    || multipleMessagesNotificationShowing();

            // Counts active notifications of known threads other than this one, so a second
            // message in the same thread updates its own alert instead of forcing the summary.
            // With thread 12 showing, a new message in 12 counts 0 and stays per-thread; one in 15
            // counts 1 and switches to the summary.
            int notificationsShowing = 0;
            for (StatusBarNotification sbn :
                    MaterialMessagingApp.getNotificationManager().getActiveNotifications()) {
                if (notificationThreads.contains(sbn.getId())
                        && threadId != sbn.getId()) {
                    notificationsShowing += 1;
                }
            }

            if (previouslyShowingMultipleMessages || notificationsShowing >= 1) {
                shouldShowSummary = true;
            }
        }

        return shouldShowSummary;
    }

    /**
     * This is going to set up the initial notification to reduce
     * redundant code for sending notifications for each thread
     */
    private static Notification.Builder prepNotification(Context context, long threadId, String msg,
                                                         String from, Bitmap image,
                                                         boolean shouldIncludeActions) {
        // Shared builder setup for the per-thread, summary and preview notifications; the caller
        // sets the large icon and posts it.
        Notification.Builder mBuilder = new Notification.Builder(context);

        // Heads-up priority applies only while the main activity is not open.
        if (!Messager.mIsOpen && Preferences.sInstance.headsUpNotifications()) {
            mBuilder.setPriority(Notification.PRIORITY_HIGH);
        }

        mBuilder.setSmallIcon(R.drawable.notification);

        // Collects DEFAULT_* flags applied once by setDefaults below; a flag set here makes the
        // system default replace the matching custom value.
        int defaults = 0;

        // Sound is set only when both the global and per-thread switches are on and the thread's
        // ringtone is not the "silent" marker; otherwise no sound is added.
        if (Preferences.sInstance.getNotificationsSoundEnabled()
                && Preferences.sInstance.isThreadsNotificationSoundEnabled(threadId)
                && !"silent".equals(Preferences.sInstance.getThreadsRingtonUri(threadId))) {
            mBuilder.setSound(Uri.parse(Preferences.sInstance.getThreadsRingtonUri(threadId)));
        }

        if (Preferences.sInstance.getNotificationsVibrationEnabled()
                && Preferences.sInstance.isThreadsNotificationVibrationEnabled(threadId)) {
            // DEFAULT uses the system vibration, CUSTOM parses the user's comma-separated string,
            // and any other value supplies its own fixed pattern.
            switch (Preferences.sInstance.getThreadSpecificVibrationPattern((int) threadId)) {
                case DEFAULT:
                    defaults |= Notification.DEFAULT_VIBRATE;
                    break;
                case CUSTOM:
                    String customThreadSpecificVibrationPattern
                            = Preferences.sInstance.getCustomThreadSpecificVibrationPattern((int) threadId);

                    ArrayList<String> vibrationPatternArrayList
                            = new ArrayList<>(Arrays.asList(customThreadSpecificVibrationPattern.split(",")));

                    mBuilder.setVibrate(getVibrationPattern(vibrationPatternArrayList));
                    break;
                default:
                    mBuilder.setVibrate(Preferences.sInstance.getThreadSpecificVibrationPattern((int) threadId).pattern());
                    break;
            }
        }

        // The stored int color goes to hex, then to parseColor. 0xFF00FF00 gives "#ff00ff00", an
        // opaque green blinking 100 ms on, 2000 ms off. 0x0000FF00 gives "#ff00", which parseColor
        // rejects, so the catch falls back to DEFAULT_LIGHTS.
        try {
            mBuilder.setLights(
                    Color.parseColor("#" + Integer.toHexString(
                            Preferences.sInstance.getThreadsLedColor(threadId))), 100, 2000);
        } catch (Exception e) {
            e.printStackTrace();
            defaults |= Notification.DEFAULT_LIGHTS;
        }

        mBuilder.setDefaults(defaults);

        mBuilder.setContentTitle(from);

        // In privacy mode only the sender appears, in title and ticker; no body text or expanded
        // style is set.
        if (!Preferences.sInstance.privacyMode()) {
            mBuilder.setTicker(from + ": " + msg);

            // With an image the expanded view shows the picture with the message as summary, and
            // the collapsed line shows the generic MMS string.
            if (image != null) {
                mBuilder.setStyle(new Notification.BigPictureStyle().setSummaryText(msg).bigPicture(image));
                mBuilder.setContentText(context.getString(R.string.mms));
            } else {
                mBuilder.setStyle(new Notification.BigTextStyle().bigText(msg));
                mBuilder.setContentText(msg);
            }
        } else {
            mBuilder.setTicker(from);
        }

        // Only per-thread notifications get actions; the summary and preview pass false.
        if (shouldIncludeActions) {
            String packageName = context.getPackageName();

            // the intent to open the quick reply popup for this thread
            Intent quickReplyIntent = new Intent();
            quickReplyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            quickReplyIntent.putExtra(THREAD_TO_OPEN, (int) threadId);

            quickReplyIntent.setComponent(new ComponentName(packageName, packageName + ".QuickReply"));
            // This opens the quick reply screen right away, while the notification is being built,
            // not when it is tapped.
            if (Preferences.sInstance.getAutoQuickReplyPopup() && !Messager.mIsOpen) {
                context.startActivity(quickReplyIntent);
            }

            // The thread id as request code keeps each thread's PendingIntent separate, and
            // FLAG_UPDATE_CURRENT refreshes its extras on each new message.
            PendingIntent quickReplyPending = PendingIntent.getActivity(context,
                    (int) threadId, quickReplyIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            Notification.Action quickReplyAction = new Notification.Action.Builder(
                    R.drawable.ic_reply_dark, context.getString(R.string.menu_quickReply), quickReplyPending).build();
            mBuilder.addAction(quickReplyAction);

            // the intent to mark the thread as read
            Intent readIntent = new Intent("com.project.materialmessaging.MARK_AS_READ");
            readIntent.putExtra("com.project.materialmessaging.THREAD_ID", threadId);
            // The read and voice broadcasts share a request code but differ in action, so they
            // stay two distinct PendingIntents.
            PendingIntent readPending = PendingIntent.getBroadcast(context,
                    (int) threadId, readIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            mBuilder.addAction(R.drawable.ic_check_white_24dp,
                    context.getString(R.string.read), readPending);

            Intent voiceIntent = new Intent("com.project.materialmessaging.VOICE_REPLY");
            voiceIntent.putExtra("com.project.materialmessaging.THREAD_ID", threadId);
            PendingIntent voicePending = PendingIntent.getBroadcast(context,
                    (int) threadId, voiceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            // The spoken reply comes back in the broadcast's remote-input results under this key.
            RemoteInput.Builder remoteInput = new RemoteInput.Builder("com.project.materialmessaging.VOICE_REPLY_KEY");
            remoteInput.setLabel(context.getString(R.string.voice_reply));
            Notification.Action replyAction = new Notification.Action.Builder(R.drawable.ic_wear_action,
                    context.getString(R.string.voice_reply), voicePending).addRemoteInput(remoteInput.build()).build();

            // Wearables get read and voice reply; the phone shows quick reply and read.
            Notification.Action readAction = new Notification.Action(R.drawable.ic_wear_action,
                    context.getString(R.string.read), readPending);

            mBuilder.extend(new Notification.WearableExtender().addAction(readAction).addAction(replyAction));
        }

        Intent intent = new Intent(context, Messager.class);
        intent.putExtra(THREAD_TO_OPEN, (int) threadId);
        // FLAG_CANCEL_CURRENT replaces this thread's previous content intent, so an older
        // notification still holding it can no longer fire it.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context,
                (int) threadId, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        mBuilder.setContentIntent(resultPendingIntent);

        mBuilder.setWhen(System.currentTimeMillis());
        mBuilder.setAutoCancel(true);

        return mBuilder;
    }

    /**
     * The condition is checked now and again when the task runs a minute later, so a thread read
     * meanwhile gets no reminder. The re-post goes through sendMessageNotification, which
     * schedules the next repeat, so reminders continue each minute until the condition fails.
     */
    final void processRepeatNotifications(final int threadId, final HashSet senders,
                                          final String strMsg, final Bitmap image) {

        if (repeatNotificationsCondition(threadId)) {
            ExecutorManager.mRepeatNotifications.schedule(new Runnable() {
                @Override
                public void run() {
                    if (repeatNotificationsCondition(threadId)) {
                        NotificationManager.sInstance.sendMessageNotification(threadId,
                                senders, strMsg, image);
                    }
                }
            }, REPLAY_DELAY, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Runs after a notification is posted: wakes the screen if enabled and mirrors the message via
     * the Pushbullet extension. Mirror failures are printed and logged to Mint, not thrown, so the
     * posted notification stands.
     */
    final void processSecondaryNotificationCharacteristics(long threadId, String fromName,
                                                           String strMsg, Bitmap bitmap) {
        if (Preferences.sInstance.wakeScreen()) {
            MaterialMessagingApp.wakeScreen();
        }

        try {
            MessagingExtension.mirrorMessage(mContext, String.valueOf(threadId),
                    fromName, strMsg, bitmap, null, (int) threadId);
        } catch (Exception e) {
            e.printStackTrace();
            Mint.logException(e);
        }
    }

    /**
     * Requires repeats enabled and either a real thread (the preview id -1 never qualifies) that
     * is still unread, or the summary id while the summary is still showing.
     */
    final boolean repeatNotificationsCondition(int threadId) {
        return Preferences.sInstance.repeatNotifications()
                && ((threadId != -1 && ThreadUtils.syncIsThreadCurrentlyUnread(
                        mContext, threadId))
                || (threadId == MULTIPLE_NEW_MESSAGES && multipleMessagesNotificationShowing()));
    }

    public void clearAllNotifications() {
        MaterialMessagingApp.getNotificationManager().cancelAll();
    }

    public void clearFailedNotification(int threadId) {
        // Failure alerts use the thread id plus 5000, as notifyThreadHasFailedMessages posts them;
        // thread 7 maps to 5007.
        MaterialMessagingApp.getNotificationManager().cancel(threadId + 5000);
    }

    public void clearRegularNotification(int threadId) {
        MaterialMessagingApp.getNotificationManager().cancel(threadId);
    }

    public void init(Application context) {
        // Application context used by every instance method here.
        mContext = context;
    }

    /**
     * Shows the ongoing quick-send notification while the setting is on, else removes it. Its tap
     * opens a new message, as the widget's compose button does.
     */
    public void updateQuickSendNotification() {
        if (!Preferences.sInstance.getQuickSendNotification()) {
            MaterialMessagingApp.getNotificationManager().cancel(QUICK_SEND);
            return;
        }
        Intent intent = new Intent(mContext, Messager.class);
        intent.setAction(Intent.ACTION_SEND);
        Notification.Builder builder = new Notification.Builder(mContext);
        builder.setSmallIcon(R.drawable.notification);
        builder.setOngoing(true);
        builder.setContentTitle(mContext.getString(R.string.messager_new_message));
        // Posting under the fixed QUICK_SEND id replaces any earlier quick-send entry rather than
        // adding one.
        builder.setContentIntent(PendingIntent.getActivity(mContext, QUICK_SEND, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        MaterialMessagingApp.getNotificationManager().notify(QUICK_SEND, builder.build());
    }

    /**
     * The builder is filled in only after a fresh conversation and its contact image load, so the
     * notification is posted asynchronously.
     */
    public void notifySmsStatus(final String title, final String message, final long threadId) {
        final Notification.Builder builder = new Notification.Builder(mContext);
        ConversationsCache.sInstance.getFresh(mContext, threadId, new ConversationsCache.ConversationCallback() {
            @Override
            public void conversationRetrieved(final MessageThread thread) {
                thread.loadConversationImage(mContext, new ContactImageListener() {
                    @Override
                    public void contactImageRetrieved() {
                        builder.setLargeIcon(thread.conversationImage.getBitmap());
                        builder.setSmallIcon(R.drawable.notification);
                        builder.setAutoCancel(true);
                        builder.setDefaults(Notification.DEFAULT_ALL);
                        builder.setContentTitle(title);
                        builder.setContentText(message);
                        builder.setContentIntent(PendingIntent.getActivity
                                (mContext, 0, new Intent(), PendingIntent.FLAG_CANCEL_CURRENT));
                        // A random id keeps each status alert separate, so a new one does not
                        // replace an older one.
                        MaterialMessagingApp.getNotificationManager().notify(new Random().nextInt(), builder.build());
                    }
                });
            }
        });
    }

    public void notifyThreadHasFailedMessages(int threadId) {
        Notification.Builder mBuilder = new Notification.Builder(mContext);
        mBuilder.setAutoCancel(true);
        mBuilder.setSmallIcon(R.drawable.notification);
        mBuilder.setLargeIcon(BitmapFactory
                .decodeResource(mContext.getResources(), R.drawable.resend));
        mBuilder.setDefaults(Notification.DEFAULT_ALL);
        mBuilder.setContentTitle(mContext.getString(R.string.sending_failed));
        mBuilder.setContentText(mContext.getString(R.string.failed_message_text));
        mBuilder.setPriority(Notification.PRIORITY_HIGH);

        // Tapping opens the thread in Messager; the thread id as request code keeps each thread's
        // intent distinct.
        Intent resendIntent = new Intent(mContext, Messager.class);
        resendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        resendIntent.putExtra(THREAD_TO_OPEN, threadId);
        mBuilder.setContentIntent(PendingIntent.getActivity
                (mContext, threadId, resendIntent, PendingIntent.FLAG_CANCEL_CURRENT));

        // Same offset that clearFailedNotification cancels.
        MaterialMessagingApp.getNotificationManager().notify(threadId + 5000, mBuilder.build());
    }

    public void sendMessageNotification(final long threadId, final HashSet senders, final String strMsg, final Bitmap image) {
        // if notifications are enabled globally and for this thread
        if (Preferences.sInstance.getNotificationsEnabled()
                && Preferences.sInstance.isThreadsNotificationsEnabled(threadId)) {
            // Computed before branching; the per-thread notification and its mirror both use it.
            final String fromName = getFromName(mContext, senders);

            // if notifications for other threads are already showing,
            // replace them with a single summary notification
            if (multipleNotificationsShowing(threadId)) {
                // Per-thread alerts are cleared so only the summary remains.
                clearRegularNotifications();

                // drop any pending repeats before scheduling the summary's own
                ExecutorManager.clearRepeatNotificationsExecutor();

                // A 10x10 blank ARGB bitmap is mirrored as the summary's picture, since it has no
                // contact image.
                Bitmap blankBitmap = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
                String title = mContext.getString(R.string.multiple_new_messages_title);
                String message = mContext.getString(R.string.multiple_new_messages_message);
                final Notification.Builder mBuilder = prepNotification(mContext,
                        MULTIPLE_NEW_MESSAGES, message, title, image, false);
                mBuilder.setContentTitle(title);
                mBuilder.setTicker(title);
                mBuilder.setStyle(new Notification.BigTextStyle().bigText(message));
                mBuilder.setContentText(message);
                MaterialMessagingApp.getNotificationManager().notify(
                        MULTIPLE_NEW_MESSAGES, mBuilder.build());

                // The summary repeats under its own id, so repeatNotificationsCondition checks
                // that it is still showing.
                processRepeatNotifications(MULTIPLE_NEW_MESSAGES, senders, message, image);
                processSecondaryNotificationCharacteristics(MULTIPLE_NEW_MESSAGES,
                        title, message, blankBitmap);
            } else {
                // Emoji replacement applies only to the displayed text; repeats and mirroring get
                // the raw message.
                final Notification.Builder mBuilder = prepNotification(mContext,
                        threadId, Emoji.replaceInText(strMsg), fromName, image, true);

                // Posting, repeat scheduling and mirroring all wait for the fresh conversation and
                // its contact image.
                ConversationsCache.sInstance.getFresh(mContext, threadId,
                        new ConversationsCache.ConversationCallback() {
                    @Override
                    public void conversationRetrieved(final MessageThread thread) {
                        thread.loadConversationImage(mContext, new ContactImageListener() {
                            @Override
                            public void contactImageRetrieved() {
                                mBuilder.setLargeIcon(thread.conversationImage.getBitmap());
                                MaterialMessagingApp.getNotificationManager()
                                        .notify((int) threadId, mBuilder.build());

                                processRepeatNotifications((int) threadId, senders, strMsg, image);
                                processSecondaryNotificationCharacteristics(threadId, fromName, strMsg, thread.conversationImage.getBitmap());
                            }
                        });
                    }
                });
            }
        }
    }

    public void sendPreviewNotification(String fromName, String message) {
        // Uses -1 as both the thread id for preference lookups and the notification id, so each
        // preview replaces the last; no actions and no repeat.
        Notification.Builder mBuilder = prepNotification(mContext, -1, Emoji.replaceInText(message), fromName, null, false);
        mBuilder.setLargeIcon(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_dialog_sms_dark));
        MaterialMessagingApp.getNotificationManager().notify(-1, mBuilder.build());
    }
}
