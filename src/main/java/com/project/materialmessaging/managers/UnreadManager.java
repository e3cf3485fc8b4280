package com.project.materialmessaging.managers;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

/**
 * Counts the unread messages (read = 0 in content://sms and content://mms) whenever the message
 * data changes, keeps the count, and hands it to the launcher as the app icon's badge.
 */
public class UnreadManager {
    private static final String ACTION_BADGE_COUNT_UPDATE = "android.intent.action.BADGE_COUNT_UPDATE";

    public static UnreadManager sInstance = new UnreadManager();

    /** The last count taken. */
    volatile int mUnreadCount = 0;

    /**
     * The count is taken on the shared executor, so it may be called from any thread.
     */
    public void updateUnread(final Context context) {
        final Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        ExecutorManager.mExecutor.execute(new Runnable() {
            public void run() {
                int unread = countUnread(appContext, Uri.parse("content://sms"))
                        + countUnread(appContext, Uri.parse("content://mms"));
                mUnreadCount = unread;
                Log.d(UnreadManager.class.getSimpleName(), "Unread messages: " + unread);
                Intent badge = new Intent(ACTION_BADGE_COUNT_UPDATE);
                badge.putExtra("badge_count", unread);
                badge.putExtra("badge_count_package_name", appContext.getPackageName());
                Intent launcher = appContext.getPackageManager().getLaunchIntentForPackage(appContext.getPackageName());
                if (launcher != null && launcher.getComponent() != null) {
                    badge.putExtra("badge_count_class_name", launcher.getComponent().getClassName());
                }
                appContext.sendBroadcast(badge);
            }
        });
    }

    /**
     * A provider that is missing or refuses the query counts as 0.
     */
    private static int countUnread(Context context, Uri uri) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{"_id"}, "read = ?", new String[]{"0"}, null);
            return cursor != null ? cursor.getCount() : 0;
        } catch (Exception e) {
            Log.w(UnreadManager.class.getSimpleName(), "Unread count failed for " + uri, e);
            return 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
