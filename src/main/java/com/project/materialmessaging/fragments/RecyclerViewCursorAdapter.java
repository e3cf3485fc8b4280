package com.project.materialmessaging.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * A RecyclerView adapter over a Cursor, one row per cursor row (item ids from the cursor's "_id"
 * column), with a multi-select mode that remembers the selected ids. Subclasses create and bind
 * the rows, reading them through getCursorAtPosition. Callbacks registered in
 * mCursorChangeCallbacks run once, on the next cursor swap.
 */
public abstract class RecyclerViewCursorAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Notified once, after the next cursor swap (e.g. to scroll or restore a draft once the rows
     * exist).
     */
    public interface OnCursorChangeCallback {
        void onCursorChanged();
    }

    private static final String SAVED_MULTI_SELECT = "SAVED_MULTI_SELECT";
    private static final String SAVED_SELECTED_IDS = "SAVED_SELECTED_IDS";

    protected Cursor mCursor;
    protected int mIdColumn = -1;

    public ArrayList<OnCursorChangeCallback> mCursorChangeCallbacks = new ArrayList<>();

    /**
     * Multi-select mode and the ids selected in it.
     */
    public boolean mMultiSelectEnabled = false;
    protected final HashSet<Integer> mSelectedIds = new HashSet<>();

    public Cursor getCursor() {
        return mCursor;
    }

    /**
     * Replaces the cursor and closes the old one. Listeners of the change run afterwards.
     */
    public void swapCursor(Cursor cursor) {
        if (cursor == mCursor) {
            return;
        }
        Cursor old = mCursor;
        int oldCount = getItemCount();
        mCursor = cursor;
        mIdColumn = cursor == null ? -1 : cursor.getColumnIndex("_id");
        if (old != null && !old.isClosed()) {
            old.close();
        }
        onCursorSwapped(oldCount != getItemCount());
    }

    /**
     * Runs the pending change callbacks once each.
     * @param countChanged whether the number of rows changed with this swap
     */
    protected void onCursorSwapped(boolean countChanged) {
        ArrayList<OnCursorChangeCallback> callbacks = new ArrayList<>(mCursorChangeCallbacks);
        mCursorChangeCallbacks.clear();
        for (OnCursorChangeCallback callback : callbacks) {
            callback.onCursorChanged();
        }
    }

    /**
     * The cursor moved to the row of position, or null when there is no such row.
     */
    public Cursor getCursorAtPosition(int position) {
        if (mCursor == null || mCursor.isClosed() || !mCursor.moveToPosition(position)) {
            return null;
        }
        return mCursor;
    }

    @Override
    public int getItemCount() {
        return mCursor == null || mCursor.isClosed() ? 0 : mCursor.getCount();
    }

    @Override
    public long getItemId(int position) {
        Cursor cursor = getCursorAtPosition(position);
        return cursor == null || mIdColumn == -1 ? RecyclerView.NO_ID : cursor.getLong(mIdColumn);
    }

    public boolean isSelectedId(int id) {
        return mSelectedIds.contains(id);
    }

    /**
     * Adds or removes an id from the selection.
     * @return whether the id is selected now
     */
    public boolean toggleSelectedId(int id) {
        boolean selected;
        if (mSelectedIds.contains(id)) {
            mSelectedIds.remove(id);
            selected = false;
        } else {
            mSelectedIds.add(id);
            selected = true;
        }
        notifyDataSetChanged();
        return selected;
    }

    /**
     * Leaves multi-select mode and forgets the selection.
     * @param notify whether the rows are redrawn now
     */
    public void clearMultiSelect(boolean notify) {
        mMultiSelectEnabled = false;
        mSelectedIds.clear();
        if (notify) {
            notifyDataSetChanged();
        }
    }

    /**
     * The multi-select state, for onSaveInstanceState.
     */
    public Bundle save() {
        Bundle bundle = new Bundle();
        bundle.putBoolean(SAVED_MULTI_SELECT, mMultiSelectEnabled);
        bundle.putIntegerArrayList(SAVED_SELECTED_IDS, new ArrayList<>(mSelectedIds));
        return bundle;
    }

    /**
     * Restores what save() returned; null leaves the adapter fresh.
     */
    public void restore(Bundle bundle) {
        mSelectedIds.clear();
        if (bundle == null) {
            mMultiSelectEnabled = false;
            return;
        }
        mMultiSelectEnabled = bundle.getBoolean(SAVED_MULTI_SELECT, false);
        ArrayList<Integer> ids = bundle.getIntegerArrayList(SAVED_SELECTED_IDS);
        if (ids != null) {
            mSelectedIds.addAll(ids);
        }
    }
}
