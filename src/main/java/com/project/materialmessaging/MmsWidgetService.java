/*
 * Serves the rows of a home-screen widget's list from the telephony conversations provider. The
 * host gets a factory from the service. onDataSetChanged reads up to MAX_ROWS threads, newest
 * first, turns each thread's recipient ids into names through canonical-addresses and
 * ContactUtils, and swaps the result into mRows under that list's lock. getCount, getViewAt and
 * getItemId read the list under the same lock. Each row carries its thread id as a fill-in extra
 * for the click intent.
 */
package com.project.materialmessaging;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.project.materialmessaging.managers.NotificationManager;
import com.project.materialmessaging.utils.ContactUtils;
import com.project.materialmessaging.utils.Preferences;

import java.util.ArrayList;

/**
 * Feeds the widget's list: the recent conversations, newest first, with the contact's name or the
 * number, the snippet and the date. A row opens its thread through the provider's intent template.
 */
public class MmsWidgetService extends RemoteViewsService {
    static final Uri CONVERSATIONS = Uri.parse("content://mms-sms/conversations?simple=true");
    static final Uri CANONICAL_ADDRESSES = Uri.parse("content://mms-sms/canonical-addresses");
    /**
     * Once this many rows are built the loop stops reading the cursor, so older threads never
     * appear.
     */
    static final int MAX_ROWS = 25;

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        // Each request gets a new factory holding the application context rather than the service.
        return new ConversationsFactory(getApplicationContext());
    }

    static class Row {
        int threadId;
        String name;
        String snippet;
        long date;
        boolean read;
    }

    static class ConversationsFactory implements RemoteViewsFactory {
        final Context mContext;
        final ArrayList<Row> mRows = new ArrayList<>();

        ConversationsFactory(Context context) {
            mContext = context;
        }

        @Override
        public void onCreate() {
        }

        /**
         * Runs on a binder thread, so the provider is queried here directly.
         */
        @Override
        public void onDataSetChanged() {
            // Rows go into a local list first, so readers never see a half-filled list; only the
            // final swap takes the lock.
            ArrayList<Row> rows = new ArrayList<>();
            Cursor cursor = mContext.getContentResolver().query(CONVERSATIONS, null, null, null,
                    Telephony.Threads.DATE + " DESC");
            if (cursor != null) {
                try {
                    // Ends at MAX_ROWS even when the cursor has more rows, or at the cursor's end
                    // when there are fewer threads.
                    while (cursor.moveToNext() && rows.size() < MAX_ROWS) {
                        Row row = new Row();
                        row.threadId = cursor.getInt(cursor.getColumnIndex(Telephony.Threads._ID));
                        row.snippet = cursor.getString(cursor.getColumnIndex(Telephony.Threads.SNIPPET));
                        row.date = cursor.getLong(cursor.getColumnIndex(Telephony.Threads.DATE));
                        // Only a READ value of 1 counts as read; any other value shows the unread
                        // marker.
                        row.read = cursor.getInt(cursor.getColumnIndex(Telephony.Threads.READ)) == 1;
                        // Runs one canonical-addresses query per recipient for every row, so
                        // refresh time grows with group size.
                        row.name = namesOf(cursor.getString(cursor.getColumnIndex(Telephony.Threads.RECIPIENT_IDS)));
                        rows.add(row);
                    }
                } finally {
                    cursor.close();
                }
            }
            // The same lock guards every read in getCount, getViewAt and getItemId.
            synchronized (mRows) {
                mRows.clear();
                mRows.addAll(rows);
            }
        }

        /**
         * Recipient ids are space separated keys of canonical-addresses; each number shows as its
         * contact's name when there is one.
         */
        String namesOf(String recipientIds) {
            ArrayList<String> names = new ArrayList<>();
            if (recipientIds != null) {
                // For example, "3 7" gives ids "3" and "7"; a double space yields an empty piece,
                // which the next line skips.
                for (String id : recipientIds.trim().split(" ")) {
                    if (id.isEmpty()) continue;
                    Cursor cursor = mContext.getContentResolver().query(CANONICAL_ADDRESSES,
                            new String[]{"address"}, "_id = ?", new String[]{id}, null);
                    if (cursor != null) {
                        try {
                            // An id with no canonical-addresses row adds no name.
                            if (cursor.moveToFirst()) {
                                names.add(ContactUtils.contactNameFromNumber(mContext, cursor.getString(0)));
                            }
                        } finally {
                            cursor.close();
                        }
                    }
                }
            }
            // No ids, or no matches, give an empty name.
            return TextUtils.join(", ", names);
        }

        @Override
        public void onDestroy() {
            mRows.clear();
        }

        @Override
        public int getCount() {
            synchronized (mRows) {
                return mRows.size();
            }
        }

        @Override
        public RemoteViews getViewAt(int position) {
            Row row;
            synchronized (mRows) {
                // The count the host read may be stale after a swap, so a position past the end
                // gives null instead of throwing.
                if (position >= mRows.size()) return null;
                row = mRows.get(position);
            }
            RemoteViews views = new RemoteViews(mContext.getPackageName(), R.layout.mms_widget_item);
            views.setTextViewText(R.id.widget_item_name, row.name);
            views.setTextViewText(R.id.widget_item_snippet, row.snippet);
            views.setTextViewText(R.id.widget_item_date, DateUtils.getRelativeTimeSpanString(row.date));
            // INVISIBLE rather than GONE keeps the marker's space, so read and unread rows stay
            // aligned.
            views.setInt(R.id.widget_item_unread, "setVisibility", row.read ? android.view.View.INVISIBLE : android.view.View.VISIBLE);
            views.setViewVisibility(R.id.widget_item_divider, Preferences.sInstance.conversationListDividers()
                    ? android.view.View.VISIBLE : android.view.View.GONE);
            // The chosen font size scales the layout's text sizes, as in the app's rows.
            float scale = Preferences.sInstance.getFontSize().scale();
            Resources res = mContext.getResources();
            // getDimension returns pixels, hence COMPLEX_UNIT_PX; for example, 16px at a scale of
            // 1.25 becomes 20px.
            views.setTextViewTextSize(R.id.widget_item_name, TypedValue.COMPLEX_UNIT_PX, res.getDimension(R.dimen.widget_item_name_size) * scale);
            views.setTextViewTextSize(R.id.widget_item_snippet, TypedValue.COMPLEX_UNIT_PX, res.getDimension(R.dimen.widget_item_snippet_size) * scale);
            views.setTextViewTextSize(R.id.widget_item_date, TypedValue.COMPLEX_UNIT_PX, res.getDimension(R.dimen.widget_item_date_size) * scale);

            Intent fillIn = new Intent();
            // Only the thread id is set here; the rest of the click intent comes from the template
            // set on the list.
            fillIn.putExtra(NotificationManager.THREAD_TO_OPEN, row.threadId);
            views.setOnClickFillInIntent(R.id.widget_item, fillIn);
            return views;
        }

        @Override
        public RemoteViews getLoadingView() {
            // Null lets the host show its default loading view.
            return null;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public long getItemId(int position) {
            synchronized (mRows) {
                // The thread id stays with its row across refreshes, as hasStableIds promises; a
                // position out of range falls back to the position itself.
                return position < mRows.size() ? mRows.get(position).threadId : position;
            }
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }
    }
}
