/*
 * Feeds the conversation list from a CursorLoader over the threads URI, keeping threads with at
 * least one message and sorting them newest first. onLoadFinished swaps the new cursor in, then
 * onCursorSwapped runs the callbacks queued in mCursorChangeCallbacks once each. The callbacks in
 * mCursorCountChangeCallback run only when the row count changed. A tap toggles the thread's
 * selection in multi-select mode and otherwise opens it with no message to scroll to. Clearing
 * multi-select also refreshes the options menu and lets the fragment's scroll listener take state
 * changes again.
 */
package com.project.materialmessaging.fragments.adapters;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Telephony;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import com.project.materialmessaging.Messager;
import com.project.materialmessaging.fragments.ConversationsFragment;
import com.project.materialmessaging.fragments.callbacks.CursorChangeCallback;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * The conversation list: loads every thread with messages, newest first, through the support
 * LoaderManager, opens a thread on a tap and selects threads in multi-select mode.
 */
public class ConversationsAdapterWithCallbacks extends ConversationsAdapter
        implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * The threads table of the SMS/MMS provider.
     */
    public static Uri sAllThreadsUri = Telephony.MmsSms.CONTENT_CONVERSATIONS_URI.buildUpon()
            .appendQueryParameter("simple", "true").build();

    /**
     * Binding reads _ID, DATE, SNIPPET and READ by name; MESSAGE_COUNT is also used in the
     * loader's selection.
     */
    public static String[] ALL_THREADS_PROJECTION = {
            Telephony.Threads._ID,
            Telephony.Threads.DATE,
            Telephony.Threads.MESSAGE_COUNT,
            Telephony.Threads.RECIPIENT_IDS,
            Telephony.Threads.SNIPPET,
            Telephony.Threads.READ
    };

    /**
     * Run once after the next cursor; the count callbacks only when the number of threads changed.
     */
    public ArrayList<CursorChangeCallback> mCursorChangeCallbacks = new ArrayList<>();
    public ArrayList<CursorChangeCallback> mCursorCountChangeCallback = new ArrayList<>();

    /**
     * The threads selected in multi-select mode.
     */
    public HashSet<Integer> mMultiSelectedThreadIds = mSelectedIds;

    private final ConversationsFragment mFragment;

    public ConversationsAdapterWithCallbacks(Messager activity, ConversationsFragment fragment) {
        super(activity);
        mFragment = fragment;
    }

    @Override
    protected void onCursorSwapped(boolean countChanged) {
        // The base swap runs first, so callbacks see the adapter with its new cursor and an
        // emptied mRetrieved.
        super.onCursorSwapped(countChanged);
        runOnce(mCursorChangeCallbacks);
        if (countChanged) {
            runOnce(mCursorCountChangeCallback);
        }
    }

    private static void runOnce(ArrayList<CursorChangeCallback> list) {
        // Copying and clearing before the loop means a callback that queues another one during the
        // run leaves it for the next cursor, and the list is never changed while it is being
        // iterated.
        ArrayList<CursorChangeCallback> callbacks = new ArrayList<>(list);
        list.clear();
        for (CursorChangeCallback callback : callbacks) {
            callback.onCursorChanged();
        }
    }

    @Override
    protected void onRowClicked(ConversationViewHolder holder, int threadId) {
        if (mMultiSelectEnabled) {
            toggleSelectedId(threadId);
        } else {
            // -1 means no message to scroll to.
            openThread(threadId, -1);
        }
    }

    @Override
    public void clearMultiSelect(boolean notify) {
        super.clearMultiSelect(notify);
        mActivity.invalidateOptionsMenu();
        // The listener may not be set on the fragment yet.
        if (mFragment.mHideHelperScrollListener != null) {
            mFragment.mHideHelperScrollListener.skipStateChangeRequests = false;
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // No selection arguments; the filter is the literal MESSAGE_COUNT > 0, ordered by DATE
        // descending.
        return new CursorLoader(mActivity, sAllThreadsUri, ALL_THREADS_PROJECTION,
                Telephony.Threads.MESSAGE_COUNT + " > 0", null, Telephony.Threads.DATE + " DESC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        swapCursor(cursor);
        // Full redraw because the whole row set may differ from the previous cursor.
        notifyDataSetChanged();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The reference is dropped without a swap, so after the notify the list shows no rows
        // until the next load.
        mCursor = null;
        notifyDataSetChanged();
    }
}
