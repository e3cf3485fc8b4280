package com.project.materialmessaging.fragments.adapters;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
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

import com.project.materialmessaging.R;
import com.project.materialmessaging.caches.ThreadCache;
import com.project.materialmessaging.fragments.RecyclerViewCursorAdapter;
import com.project.materialmessaging.fragments.helpers.MmsViewProcessing;
import com.project.materialmessaging.listeners.MmsPartsListener;
import com.project.materialmessaging.managers.ExecutorManager;

import java.io.InputStream;
import java.util.ArrayList;

/**
 * The messages of one thread, read from a cursor over content://mms-sms/conversations/<threadId>
 * (one row per SMS or MMS, told apart by transport_type), kept by RecyclerViewCursorAdapter. Received messages use the incoming
 * layout with the contact picture, sent ones the outgoing layout. MMS rows load their parts
 * through ThreadCache and show the text part and a picture of the image part.
 */
public class ThreadAdapter extends RecyclerViewCursorAdapter {

    public static final int VIEW_TYPE_INCOMING = 0;
    public static final int VIEW_TYPE_OUTGOING = 1;

    /**
     * The columns the thread cursor carries. MainSmsReceiver and PartsProcessor read the last row
     * with it to spot duplicates (transport_type, body, type, m_type, msg_box, _id).
     */
    public static final String[] PROJECTION = new String[]{
            Telephony.MmsSms.TYPE_DISCRIMINATOR_COLUMN, // transport_type: "sms" or "mms"
            Telephony.BaseMmsColumns._ID,
            Telephony.TextBasedSmsColumns.ADDRESS,
            Telephony.TextBasedSmsColumns.BODY,
            Telephony.TextBasedSmsColumns.DATE,
            Telephony.TextBasedSmsColumns.TYPE,
            Telephony.TextBasedSmsColumns.STATUS,
            Telephony.TextBasedSmsColumns.LOCKED,
            Telephony.TextBasedSmsColumns.READ,
            Telephony.BaseMmsColumns.MESSAGE_BOX,
            Telephony.BaseMmsColumns.MESSAGE_TYPE
    };

    /**
     * Bound to the main looper; part and picture loads come back through it.
     */
    final Handler mHandler = new Handler(Looper.getMainLooper());
    final Context mContext;
    /**
     * Colour of received bubbles (the thread colour); white means no thread colour.
     */
    int mContactColor = Color.WHITE;
    /**
     * Colour of sent bubbles.
     */
    int mSentColor = 0xFFEEEEEE;
    boolean mBubblesEnabled = true;
    boolean mFullWidthMessages = false;
    boolean mLargePhotos = false;

    public ThreadAdapter(Context context) {
        mContext = context;
    }

    /**
     * One row: the views of the item layout and what the row currently shows. token changes on
     * every bind, so a part load that finishes for an earlier row is dropped.
     */
    public static class MessageHolder extends RecyclerView.ViewHolder {
        public final ImageView contactImage;
        public final View bubble;
        public final ImageView mmsImage;
        public final TextView body;
        public final TextView status;
        public int token;
        public Uri messageUri;
        public boolean mms;
        public boolean failed;
        public boolean locked;
        public String text;
        public ArrayList parts;

        public MessageHolder(View itemView) {
            super(itemView);
            contactImage = (ImageView) itemView.findViewById(R.id.threadItemContactImage);
            bubble = itemView.findViewById(R.id.threadItemBubble);
            mmsImage = (ImageView) itemView.findViewById(R.id.threadItemMmsImage);
            body = (TextView) itemView.findViewById(R.id.threadItemBody);
            status = (TextView) itemView.findViewById(R.id.threadItemStatus);
        }
    }

    /**
     * Every new cursor redraws the list before the waiting callbacks run.
     */
    @Override
    protected void onCursorSwapped(boolean countChanged) {
        notifyDataSetChanged();
        super.onCursorSwapped(countChanged);
    }

    /**
     * Moves the cursor to position; false when there is no such row.
     */
    boolean moveTo(int position) {
        return getCursorAtPosition(position) != null;
    }

    static String getString(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return index == -1 || cursor.isNull(index) ? null : cursor.getString(index);
    }

    static long getLong(Cursor cursor, String column, long defaultValue) {
        int index = cursor.getColumnIndex(column);
        return index == -1 || cursor.isNull(index) ? defaultValue : cursor.getLong(index);
    }

    static boolean isMms(Cursor cursor) {
        return "mms".equals(getString(cursor, Telephony.MmsSms.TYPE_DISCRIMINATOR_COLUMN));
    }

    /**
     * Received: an SMS of type inbox, or an MMS in the inbox box.
     */
    static boolean isIncoming(Cursor cursor) {
        if (isMms(cursor)) {
            return getLong(cursor, Telephony.BaseMmsColumns.MESSAGE_BOX, Telephony.BaseMmsColumns.MESSAGE_BOX_INBOX) == Telephony.BaseMmsColumns.MESSAGE_BOX_INBOX;
        }
        return getLong(cursor, Telephony.TextBasedSmsColumns.TYPE, Telephony.TextBasedSmsColumns.MESSAGE_TYPE_INBOX) == Telephony.TextBasedSmsColumns.MESSAGE_TYPE_INBOX;
    }

    /**
     * content://sms/<id> or content://mms/<id> of the row under the cursor.
     */
    static Uri messageUri(Cursor cursor) {
        long id = getLong(cursor, Telephony.BaseMmsColumns._ID, -1);
        return ContentUris.withAppendedId(isMms(cursor) ? Telephony.Mms.CONTENT_URI : Telephony.Sms.CONTENT_URI, id);
    }

    /**
     * SMS dates are milliseconds, MMS dates seconds.
     */
    static long dateMillis(Cursor cursor) {
        long date = getLong(cursor, Telephony.TextBasedSmsColumns.DATE, 0);
        return isMms(cursor) ? date * 1000L : date;
    }

    @Override
    public int getItemViewType(int position) {
        return moveTo(position) && !isIncoming(mCursor) ? VIEW_TYPE_OUTGOING : VIEW_TYPE_INCOMING;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layout = viewType == VIEW_TYPE_OUTGOING ? R.layout.thread_message_item_out : R.layout.thread_message_item_in;
        return new MessageHolder(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        readStyle();
        if (!moveTo(position)) return;
        final MessageHolder holder = (MessageHolder) viewHolder;
        final boolean incoming = isIncoming(mCursor);
        holder.token++;
        holder.messageUri = messageUri(mCursor);
        holder.mms = isMms(mCursor);
        holder.locked = getLong(mCursor, Telephony.TextBasedSmsColumns.LOCKED, 0) != 0;
        holder.parts = null;
        holder.mmsImage.setImageDrawable(null);
        holder.mmsImage.setVisibility(View.GONE);

        final long date = dateMillis(mCursor);
        String state = null;
        holder.failed = false;
        if (holder.mms) {
            long box = getLong(mCursor, Telephony.BaseMmsColumns.MESSAGE_BOX, Telephony.BaseMmsColumns.MESSAGE_BOX_INBOX);
            if (box == Telephony.BaseMmsColumns.MESSAGE_BOX_OUTBOX) state = mContext.getString(R.string.thread_status_sending);
            else if (box == Telephony.BaseMmsColumns.MESSAGE_BOX_FAILED) holder.failed = true;
            holder.text = null;
            holder.body.setText(R.string.thread_mms_loading);
            holder.body.setVisibility(View.VISIBLE);
            loadParts(holder, (int) ContentUris.parseId(holder.messageUri));
        } else {
            long type = getLong(mCursor, Telephony.TextBasedSmsColumns.TYPE, Telephony.TextBasedSmsColumns.MESSAGE_TYPE_INBOX);
            long status = getLong(mCursor, Telephony.TextBasedSmsColumns.STATUS, Telephony.TextBasedSmsColumns.STATUS_NONE);
            if (type == Telephony.TextBasedSmsColumns.MESSAGE_TYPE_OUTBOX || type == Telephony.TextBasedSmsColumns.MESSAGE_TYPE_QUEUED) {
                state = mContext.getString(R.string.thread_status_sending);
            } else if (type == Telephony.TextBasedSmsColumns.MESSAGE_TYPE_FAILED) {
                holder.failed = true;
            } else if (type == Telephony.TextBasedSmsColumns.MESSAGE_TYPE_SENT && status == Telephony.TextBasedSmsColumns.STATUS_COMPLETE) {
                state = mContext.getString(R.string.thread_status_delivered);
            }
            holder.text = getString(mCursor, Telephony.TextBasedSmsColumns.BODY);
            holder.body.setText(holder.text == null ? "" : holder.text);
            holder.body.setVisibility(TextUtils.isEmpty(holder.text) ? View.GONE : View.VISIBLE);
        }
        if (holder.failed) state = mContext.getString(R.string.thread_status_failed);

        String when = DateUtils.formatDateTime(mContext, date, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
        StringBuilder statusLine = new StringBuilder(when);
        if (state != null) statusLine.append(" · ").append(state);
        if (holder.locked) statusLine.append(" · ").append(mContext.getString(R.string.thread_status_locked));
        holder.status.setText(statusLine);

        styleBubble(holder, incoming);
        bindContactImage(holder, incoming);
    }

    /**
     * With bubbles on, received messages sit on the thread colour (light grey when the thread has
     * none) and sent ones on the bubble colour; with bubbles off, no background. Full-width
     * messages stretch the bubble over the row. Text is white on dark
     * colours, black otherwise.
     */
    void styleBubble(MessageHolder holder, boolean incoming) {
        android.widget.LinearLayout.LayoutParams params = (android.widget.LinearLayout.LayoutParams) holder.bubble.getLayoutParams();
        params.width = mFullWidthMessages ? 0 : ViewGroup.LayoutParams.WRAP_CONTENT;
        params.weight = mFullWidthMessages ? 1 : 0;
        holder.bubble.setLayoutParams(params);
        if (!mBubblesEnabled) {
            holder.bubble.setBackground(null);
            holder.body.setTextColor(Color.BLACK);
            holder.status.setTextColor(Color.GRAY);
            return;
        }
        int color = incoming ? (mContactColor != Color.WHITE ? mContactColor : 0xFFEEEEEE) : mSentColor;
        GradientDrawable shape = new GradientDrawable();
        shape.setCornerRadius(12 * mContext.getResources().getDisplayMetrics().density);
        shape.setColor(color);
        holder.bubble.setBackground(shape);
        boolean dark = (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000 < 128;
        holder.body.setTextColor(dark ? Color.WHITE : Color.BLACK);
        holder.status.setTextColor(dark ? 0xDDFFFFFF : Color.GRAY);
    }

    /**
     * Reads the colours and look of the rows before each bind; the base adapter keeps its defaults.
     */
    void readStyle() {
    }

    /**
     * Received rows show a picture of the sender; the base adapter has none to show.
     */
    void bindContactImage(MessageHolder holder, boolean incoming) {
        if (holder.contactImage == null) return;
        int size = (int) ((mLargePhotos ? 64 : 40) * mContext.getResources().getDisplayMetrics().density);
        ViewGroup.LayoutParams params = holder.contactImage.getLayoutParams();
        if (params.width != size) {
            params.width = size;
            params.height = size;
            holder.contactImage.setLayoutParams(params);
        }
        holder.contactImage.setImageResource(R.drawable.unknown_contact);
    }

    /**
     * Asks ThreadCache for the parts of MMS messageId. When they arrive (and the holder still shows
     * that message) the text part fills the body and the image part is decoded off the main thread.
     */
    void loadParts(final MessageHolder holder, final int messageId) {
        final int token = holder.token;
        ThreadCache.sInstance.getMmsParts(mContext, messageId, new MmsPartsListener() {
            @Override
            public void onMmsPartsRetrieved(final ArrayList parts) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (holder.token != token || parts == null) return;
                        holder.parts = parts;
                        holder.text = MmsViewProcessing.attachmentsContainsText(parts) ? MmsViewProcessing.getTextAttachment(parts) : null;
                        holder.body.setText(holder.text == null ? "" : holder.text);
                        holder.body.setVisibility(TextUtils.isEmpty(holder.text) ? View.GONE : View.VISIBLE);
                        if (MmsViewProcessing.attachmentsContainsImage(parts)) {
                            loadImage(holder, token, MmsViewProcessing.getImagePartUri(parts));
                        } else if (MmsViewProcessing.attachmentsContainsVideo(parts) || MmsViewProcessing.attachmentsContainsAudio(parts)) {
                            holder.mmsImage.setVisibility(View.VISIBLE);
                            holder.mmsImage.setImageResource(MmsViewProcessing.attachmentsContainsVideo(parts) ? R.drawable.video : R.drawable.audio);
                        } else if (MmsViewProcessing.attachmentsContainsContact(parts)) {
                            holder.mmsImage.setVisibility(View.VISIBLE);
                            holder.mmsImage.setImageResource(R.drawable.ic_contact);
                        }
                    }
                });
            }
        });
    }

    /**
     * Decodes the image part at about 400 px on the executor and shows it if the holder still
     * shows the same message.
     */
    void loadImage(final MessageHolder holder, final int token, final Uri partUri) {
        if (partUri == null) return;
        ExecutorManager.mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                try {
                    BitmapFactory.Options bounds = new BitmapFactory.Options();
                    bounds.inJustDecodeBounds = true;
                    InputStream in = mContext.getContentResolver().openInputStream(partUri);
                    BitmapFactory.decodeStream(in, null, bounds);
                    if (in != null) in.close();
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = 1;
                    while (Math.max(bounds.outWidth, bounds.outHeight) / (options.inSampleSize * 2) >= 400) {
                        options.inSampleSize *= 2;
                    }
                    in = mContext.getContentResolver().openInputStream(partUri);
                    bitmap = BitmapFactory.decodeStream(in, null, options);
                    if (in != null) in.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                final Bitmap result = bitmap;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (holder.token != token) return;
                        holder.mmsImage.setVisibility(View.VISIBLE);
                        if (result != null) holder.mmsImage.setImageBitmap(result);
                        else holder.mmsImage.setImageResource(R.drawable.gif_failed);
                    }
                });
            }
        });
    }

    /**
     * Lets go of what a recycled row holds: pending loads are dropped and its picture released.
     */
    public void recycle(RecyclerView.ViewHolder viewHolder) {
        if (viewHolder instanceof MessageHolder) {
            MessageHolder holder = (MessageHolder) viewHolder;
            holder.token++;
            holder.parts = null;
            holder.mmsImage.setImageDrawable(null);
        }
    }
}
