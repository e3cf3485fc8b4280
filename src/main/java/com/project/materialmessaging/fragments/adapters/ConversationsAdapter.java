/*
 * Binds each row of a threads cursor to a conversation row, taking the snippet, date and unread
 * weight straight from the cursor and the name and picture from ConversationsCache or, failing
 * that, from the per-cursor mRetrieved map. When neither has the thread, requestConversation asks
 * the cache for it. Back on the main looper, the callback stores the result and redraws the row,
 * and the pending sets allow only one request per thread at a time. Taps go through the holder's
 * stored thread id to the subclass's onRowClicked. openThread marks the found or freshly read
 * MessageThread as EXISTING_THREAD and posts it sticky through loadThread.
 */
package com.project.materialmessaging.fragments.adapters;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.provider.Telephony;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.project.materialmessaging.Messager;
import com.project.materialmessaging.R;
import com.project.materialmessaging.caches.ConversationsCache;
import com.project.materialmessaging.fragments.RecyclerViewCursorAdapter;
import com.project.materialmessaging.fragments.classes.MessageThread;
import com.project.materialmessaging.managers.TypefaceManager;
import com.project.materialmessaging.utils.Preferences;

import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.HashSet;

/**
 * Rows of conversations read from a threads cursor: the contact name (or number) from the
 * ConversationsCache, the snippet and the date. The static loadThread hands a thread to the
 * ThreadFragment.
 */
public abstract class ConversationsAdapter extends RecyclerViewCursorAdapter {

    /**
     * Opens a thread: the ThreadFragment takes the sticky event when it is (or becomes) active
     * and removes it.
     */
    public static void loadThread(MessageThread thread) {
        // postSticky keeps the last posted thread on the bus, so a subscriber that registers after
        // this call still receives it.
        EventBus.getDefault().postSticky(thread);
    }

    protected final Messager mActivity;
    /**
     * The conversation callback posts through this handler, so the pending set, mRetrieved and
     * notifyItemChanged are handled on the main looper whatever thread the cache answers on.
     */
    protected final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Thread ids whose conversation is being loaded into the cache, so each is asked for once.
     */
    private final HashSet<Integer> mPendingThreads = new HashSet<>();
    /**
     * Thread ids whose picture is being drawn; like mPendingThreads, add refuses a second request
     * and bitmapLoaded removes the id.
     */
    private final HashSet<Integer> mPendingImages = new HashSet<>();

    /**
     * Conversations read for this cursor, for when the cache does not keep them.
     */
    private final HashMap<Integer, MessageThread> mRetrieved = new HashMap<>();

    public ConversationsAdapter(Messager activity) {
        mActivity = activity;
        // Stable ids let positionOfThread find a row by comparing getItemId against a thread id.
        setHasStableIds(true);
    }

    /**
     * Views of one row.
     */
    public static class ConversationViewHolder extends RecyclerView.ViewHolder {
        public final ImageView mImage;
        public final TextView mName;
        public final TextView mSnippet;
        public final TextView mDate;
        /** The row's divider; search rows have none. */
        public final View mDivider;
        /**
         * Stays -1 until the first bind; the click listener ignores taps while it is -1.
         */
        public int mThreadId = -1;

        public ConversationViewHolder(View view) {
            super(view);
            mImage = (ImageView) view.findViewById(R.id.conversation_image);
            mName = (TextView) view.findViewById(R.id.conversation_name);
            mSnippet = (TextView) view.findViewById(R.id.conversation_snippet);
            mDate = (TextView) view.findViewById(R.id.conversation_date);
            mDivider = view.findViewById(R.id.conversation_divider);
        }
    }

    protected int rowLayout() {
        return R.layout.conversation_item;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(rowLayout(), parent, false);
        final ConversationViewHolder holder = new ConversationViewHolder(view);
        // Set once per holder but reads mThreadId at tap time, so a recycled holder opens
        // whichever thread it currently shows.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (holder.mThreadId != -1) onRowClicked(holder, holder.mThreadId);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        Cursor cursor = getCursorAtPosition(position);
        // With no row at this position the holder keeps whatever it showed before.
        if (cursor == null) {
            return;
        }
        ConversationViewHolder holder = (ConversationViewHolder) viewHolder;
        int threadId = cursor.getInt(cursor.getColumnIndexOrThrow(Telephony.Threads._ID));
        holder.mThreadId = threadId;

        String snippet = stringColumn(cursor, Telephony.Threads.SNIPPET);
        long date = longColumn(cursor, Telephony.Threads.DATE);
        int readColumn = cursor.getColumnIndex(Telephony.Threads.READ);
        // A missing READ column counts as read; only read == 0 gives the bold name.
        boolean unread = readColumn != -1 && cursor.getInt(readColumn) == 0;

        holder.mSnippet.setText(snippet == null ? "" : snippet);
        // A date of 0 or a missing column leaves the field empty; otherwise the span to now is
        // shown, rounded to minutes and abbreviated.
        holder.mDate.setText(date > 0 ? DateUtils.getRelativeTimeSpanString(date, System.currentTimeMillis(),
                DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE) : "");
        holder.mDate.setVisibility(Preferences.sInstance.conversationDate() ? View.VISIBLE : View.GONE);
        if (holder.mDivider != null) {
            holder.mDivider.setVisibility(Preferences.sInstance.conversationListDividers() ? View.VISIBLE : View.GONE);
        }
        holder.mName.setTypeface(TypefaceManager.sInstance.getSelectedTypeface(), unread ? Typeface.BOLD : Typeface.NORMAL);
        // Selected rows are highlighted only while multi-select is on.
        holder.itemView.setActivated(mMultiSelectEnabled && isSelectedId(threadId));

        MessageThread thread = ConversationsCache.sInstance.get(threadId);
        // Falls back to the conversation read for this cursor when the cache does not hold it.
        if (thread == null) thread = mRetrieved.get(threadId);
        if (thread != null) {
            // An empty name shows the SMS phone number instead.
            String name = TextUtils.isEmpty(thread.name) ? thread.getSmsPhoneNumber() : thread.name;
            // For example, name "Work" with messageCount 3 shows "Work (3)"; with a count of 0 or
            // the preference off it shows "Work".
            holder.mName.setText(Preferences.sInstance.messageCount() && thread.messageCount > 0
                    ? name + " (" + thread.messageCount + ")" : name);
            if (thread.conversationImage != null) {
                holder.mImage.setImageDrawable(thread.conversationImage);
            } else {
                // The placeholder stays until requestImage's callback redraws the row.
                holder.mImage.setImageResource(R.drawable.unknown_contact);
                requestImage(thread);
            }
        } else {
            // Blank name and placeholder until requestConversation's result triggers a rebind.
            holder.mName.setText("");
            holder.mImage.setImageResource(R.drawable.unknown_contact);
            requestConversation(threadId);
        }
    }

    /**
     * Loads the conversation (name, numbers, photo) into the cache, then redraws its row.
     */
    private void requestConversation(final int threadId) {
        // add returns false when the id is already pending, so repeated binds of a row while
        // scrolling make one request.
        if (!mPendingThreads.add(threadId)) {
            return;
        }
        ConversationsCache.sInstance.getFresh(mActivity, (long) threadId, new ConversationsCache.ConversationCallback() {
            @Override
            public void conversationRetrieved(final MessageThread messageThread) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Removed before the redraw so that a later bind can ask again.
                        mPendingThreads.remove(threadId);
                        if (messageThread != null) mRetrieved.put(threadId, messageThread);
                        // The position is looked up again because rows may have moved while
                        // loading; -1 means the thread is no longer listed.
                        int position = positionOfThread(threadId);
                        if (position != -1) notifyItemChanged(position);
                    }
                });
            }
        });
    }

    /**
     * Draws the conversation's picture (photo, or colour and initial), then redraws its row.
     */
    private void requestImage(final MessageThread thread) {
        if (!mPendingImages.add(thread.id)) {
            return;
        }
        ConversationsCache.sInstance.getContactImageForThread(mActivity, thread, new ConversationsCache.BitmapCallback() {
            @Override
            public void bitmapLoaded(Bitmap bitmap) {
                mPendingImages.remove(thread.id);
                int position = positionOfThread(thread.id);
                if (position != -1) notifyItemChanged(position);
            }
        });
    }

    /**
     * Names and photos are read again for a new cursor.
     */
    @Override
    protected void onCursorSwapped(boolean countChanged) {
        // Only mRetrieved is cleared; loads still pending from the old cursor can put their result
        // into the emptied map afterwards.
        mRetrieved.clear();
        super.onCursorSwapped(countChanged);
    }

    /**
     * The row showing the thread, or -1.
     */
    public int positionOfThread(int threadId) {
        // Linear scan over every row, returning the first match.
        for (int i = 0; i < getItemCount(); i++) {
            if (getItemId(i) == threadId) return i;
        }
        return -1;
    }

    /**
     * Opens the thread: from the cache when it is there, otherwise once it has been read.
     * @param prescrollToMessage message to scroll to, or -1
     */
    protected void openThread(int threadId, final int prescrollToMessage) {
        MessageThread cached = ConversationsCache.sInstance.get(threadId);
        if (cached == null) cached = mRetrieved.get(threadId);
        if (cached != null) {
            // The fields are set on the found object itself before it is posted.
            cached.type = MessageThread.Type.EXISTING_THREAD;
            cached.prescrollToMessage = prescrollToMessage;
            loadThread(cached);
        } else {
            // Nothing cached: the thread opens only once the fresh read calls back.
            ConversationsCache.sInstance.getFresh(mActivity, (long) threadId, new ConversationsCache.ConversationCallback() {
                @Override
                public void conversationRetrieved(MessageThread messageThread) {
                    messageThread.type = MessageThread.Type.EXISTING_THREAD;
                    messageThread.prescrollToMessage = prescrollToMessage;
                    loadThread(messageThread);
                }
            });
        }
    }

    protected abstract void onRowClicked(ConversationViewHolder holder, int threadId);

    static String stringColumn(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        // A missing column gives null (and 0 in longColumn) instead of throwing, unlike the _ID
        // read with getColumnIndexOrThrow.
        return index == -1 ? null : cursor.getString(index);
    }

    static long longColumn(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return index == -1 ? 0 : cursor.getLong(index);
    }
}
