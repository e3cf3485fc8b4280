package com.project.materialmessaging.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.project.materialmessaging.Messager;
import com.project.materialmessaging.MmsWidgetProvider;
import com.project.materialmessaging.caches.ConversationsCache;
import com.project.materialmessaging.classes.UpdateBackground;
import com.project.materialmessaging.fragments.adapters.ConversationsAdapterWithCallbacks;
import com.project.materialmessaging.fragments.classes.NotifyConversationUpdated;
import com.project.materialmessaging.managers.ExecutorManager;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.HashSet;

/**
 * Thread-level work on the SMS/MMS provider: read state, the list of thread ids, and the
 * per-thread background images kept in files/"backround" + threadId.
 */
public class ThreadUtils {
    private static final Uri SMS = Uri.parse("content://sms");
    private static final Uri MMS = Uri.parse("content://mms");
    private static final String BACKGROUND_PREFIX = "backround";

    /**
     * Sets read=1 and seen=1 on the thread's unread SMS and MMS rows, on the executor, then
     * refreshes the list row, the widget and the unread count. A negative id (the widget's -1000,
     * the summary notification's id) marks every thread read.
     */
    public static void markRead(final Context context, final int threadId) {
        ExecutorManager.mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                ContentValues values = new ContentValues();
                values.put("read", 1);
                values.put("seen", 1);

                String selection = "(read = 0 OR seen = 0)";
                String[] selectionArgs = null;
                if (threadId >= 0) {
                    selection = "thread_id = ? AND " + selection;
                    selectionArgs = new String[]{String.valueOf(threadId)};
                }
                try {
                    context.getContentResolver().update(SMS, values, selection, selectionArgs);
                    context.getContentResolver().update(MMS, values, selection, selectionArgs);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (threadId >= 0) {
                    ConversationsCache.sInstance.clear(threadId);
                } else {
                    ConversationsCache.sInstance.clear();
                }
                EventBus.getDefault().post(new NotifyConversationUpdated());
                MmsWidgetProvider.notifyDatasetChanged(context);
            }
        });
    }

    /**
     * Synchronous: true while the thread holds an unread SMS or MMS.
     */
    public static boolean syncIsThreadCurrentlyUnread(Context context, int threadId) {
        String[] selectionArgs = new String[]{String.valueOf(threadId)};
        return count(context, SMS, "thread_id = ? AND read = 0", selectionArgs) > 0
                || count(context, MMS, "thread_id = ? AND read = 0", selectionArgs) > 0;
    }

    /**
     * Synchronous: the ids of every thread, empty when the provider cannot be read.
     */
    public static HashSet<Integer> getAllThreadIds(Context context) {
        HashSet<Integer> threadIds = new HashSet<>();
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(ConversationsAdapterWithCallbacks.sAllThreadsUri,
                    new String[]{"_id"}, null, null, null);
            while (cursor != null && cursor.moveToNext()) {
                threadIds.add(cursor.getInt(0));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return threadIds;
    }

    /**
     * Deletes every thread's background image on the executor; open threads then fall back to
     * the default background through UpdateBackground.
     */
    public static void clearBackground(final Messager activity) {
        ExecutorManager.mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                activity.showProgress();
                File[] files = activity.getFilesDir().listFiles();
                if (files != null) {
                    for (File file : files) {
                        if (file.getName().startsWith(BACKGROUND_PREFIX)) {
                            file.delete();
                        }
                    }
                }
                EventBus.getDefault().post(new UpdateBackground());
                activity.hideProgress();
            }
        });
    }

    private static int count(Context context, Uri uri, String selection, String[] selectionArgs) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{"_id"}, selection, selectionArgs, null);
            return cursor == null ? 0 : cursor.getCount();
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
