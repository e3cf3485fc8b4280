/*
 * Runs three kinds of deletion on ExecutorManager's executor: whole conversations by thread id,
 * the unlocked messages of one thread, and picked message URIs. Each job shows progress, deletes
 * through the content resolver while logging failures instead of stopping, and drops the affected
 * thread from ConversationsCache and ThreadCache. It then posts the multi-select reset, the menu
 * refresh and the reload to the fragment's handler, notifies the widget and hides progress. The
 * two message-level jobs share that ending through afterThreadChange, which also posts
 * ReloadConversationList on the EventBus.
 */
package com.project.materialmessaging.utils;

import android.content.ContentResolver;
import android.net.Uri;

import com.project.materialmessaging.Messager;
import com.project.materialmessaging.MmsWidgetProvider;
import com.project.materialmessaging.caches.ConversationsCache;
import com.project.materialmessaging.caches.ThreadCache;
import com.project.materialmessaging.fragments.ConversationsFragment;
import com.project.materialmessaging.fragments.ThreadFragment;
import com.project.materialmessaging.fragments.classes.ReloadConversationList;
import com.project.materialmessaging.managers.ExecutorManager;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;

/**
 * Deletions confirmed through ConfirmFragment, run on the executor against the SMS/MMS provider.
 * Afterwards the screens reload, the caches forget the threads and the widget refreshes.
 */
public class DeleteUtils {
    private static final String CONVERSATIONS = "content://mms-sms/conversations/";

    /**
     * Deletes whole threads, locked messages included, with their background images.
     */
    public static void deleteAllConversations(final Messager activity, final ConversationsFragment fragment, final ArrayList<Integer> conversations) {
        ExecutorManager.mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                activity.showProgress();
                ContentResolver resolver = activity.getContentResolver();
                for (Integer threadId : conversations) {
                    try {
                        // A failure on one thread is logged and the loop goes on, so the remaining
                        // threads are still deleted and this thread's image file and cache entries
                        // are still cleared.
                        resolver.delete(Uri.parse(CONVERSATIONS + threadId), null, null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The file name is "backround" followed by the id, as it stands; File.delete
                    // just returns false when there is no such file.
                    new File(activity.getFilesDir(), "backround" + threadId).delete();
                    forgetThread(threadId);
                }

                // The adapter, menu and loader are touched from a handler post, not directly from
                // this executor thread, and only after every row has been deleted.
                fragment.mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        fragment.mAdapter.clearMultiSelect(false);
                        activity.invalidateOptionsMenu();
                        fragment.restartLoader();
                    }
                });
                // This runs right after posting, so the widget refresh does not wait for the
                // posted list work to finish.
                MmsWidgetProvider.notifyDatasetChanged(activity);
                activity.hideProgress();
            }
        });
    }

    /**
     * Deletes the thread's SMS and MMS rows except the locked ones.
     */
    public static void deleteAllUnlockedMessages(final Messager activity, final ThreadFragment fragment, final int threadId) {
        ExecutorManager.mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                activity.showProgress();
                String[] selectionArgs = new String[]{String.valueOf(threadId)};
                try {
                    // Both tables are filtered by the same thread id argument, and locked = 0
                    // keeps locked rows. Both deletes share one try, so if the SMS delete throws,
                    // the MMS delete is not attempted.
                    activity.getContentResolver().delete(Uri.parse("content://sms"), "thread_id = ? AND locked = 0", selectionArgs);
                    activity.getContentResolver().delete(Uri.parse("content://mms"), "thread_id = ? AND locked = 0", selectionArgs);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                afterThreadChange(activity, fragment, threadId);
            }
        });
    }

    /**
     * selectedMessages holds the message URIs (content://sms/<id>, content://mms/<id>), as Uri or
     * String.
     */
    public static void deleteAllSelectedMessages(final Messager activity, final ThreadFragment fragment, final ArrayList selectedMessages, final int threadId) {
        ExecutorManager.mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                activity.showProgress();
                for (Object message : selectedMessages) {
                    try {
                        // Entries may be Uri objects or their string form. Anything else is parsed
                        // from its toString, and a failing delete skips only that entry.
                        Uri uri = message instanceof Uri ? (Uri) message : Uri.parse(message.toString());
                        activity.getContentResolver().delete(uri, null, null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                afterThreadChange(activity, fragment, threadId);
            }
        });
    }

    /**
     * This is the shared ending of the two message-level deletes. The caches are cleared before
     * the reload is posted, and the list and widget are notified before progress is hidden.
     */
    private static void afterThreadChange(final Messager activity, final ThreadFragment fragment, int threadId) {
        forgetThread(threadId);
        fragment.mHandler.post(new Runnable() {
            @Override
            public void run() {
                fragment.mAdapter.clearMultiSelect(false);
                activity.invalidateOptionsMenu();
                fragment.reloadAdapter();
            }
        });
        // The conversation list is reloaded through an EventBus event rather than through a direct
        // call on a fragment.
        EventBus.getDefault().post(new ReloadConversationList());
        MmsWidgetProvider.notifyDatasetChanged(activity);
        activity.hideProgress();
    }

    /**
     * Drops the thread from both caches. Every delete path calls this once for each affected
     * thread.
     */
    private static void forgetThread(int threadId) {
        ConversationsCache.sInstance.clear(threadId);
        ThreadCache.sInstance.cleanCache(threadId);
    }
}
