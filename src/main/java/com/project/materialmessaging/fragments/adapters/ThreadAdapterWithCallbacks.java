package com.project.materialmessaging.fragments.adapters;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Telephony;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import com.project.materialmessaging.MaterialMessagingApp;
import com.project.materialmessaging.Messager;
import com.project.materialmessaging.R;
import com.project.materialmessaging.caches.ThreadCache;
import com.project.materialmessaging.classes.LocalNotification;
import com.project.materialmessaging.fragments.ColorPicker;
import com.project.materialmessaging.fragments.ThreadFragment;
import com.project.materialmessaging.fragments.classes.ThreadUpdate;
import com.project.materialmessaging.fragments.helpers.MmsViewProcessing;
import com.project.materialmessaging.managers.ExecutorManager;
import com.project.materialmessaging.managers.MessageManager;
import com.project.materialmessaging.managers.permissions.PermissionsManager;
import com.project.materialmessaging.managers.permissions.SaveMmsTask;
import com.project.materialmessaging.utils.DialogUtils;
import com.project.materialmessaging.utils.Preferences;
import com.project.materialmessaging.utils.ResourceUtils;

import com.google.android.mms.pdu_alt.PduPersister;
import com.google.android.mms.pdu_alt.SendReq;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * The message list of ThreadFragment. It is the LoaderCallbacks of loader 0 (args: THREAD_ID as a
 * long); each loaded cursor runs the callbacks waiting in mCursorChangeCallbacks. It handles taps
 * on messages: multi-select, opening attachments, resending failed messages, and a long-press menu
 * (copy, save).
 */
public class ThreadAdapterWithCallbacks extends ThreadAdapter implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String SAVED_SELECTED_URIS = "SAVED_SELECTED_URIS";

    final Messager mActivity;
    final ThreadFragment mFragment;

    /**
     * content://sms/<id> and content://mms/<id> of the selected messages.
     */
    public ArrayList<Uri> mMultiSelectedMessageUris = new ArrayList<>();

    public ThreadAdapterWithCallbacks(Messager activity, ThreadFragment fragment) {
        super(activity);
        mActivity = activity;
        mFragment = fragment;
        if (Preferences.sInstance.prefs != null) Preferences.sInstance.prefs.registerOnSharedPreferenceChangeListener(mStyleListener);
    }

    /**
     * Redraws the rows whenever a setting they show changes (bubble colours, bubbles, full-width
     * messages, large photos). Kept in a field: SharedPreferences holds its listeners weakly.
     */
    final SharedPreferences.OnSharedPreferenceChangeListener mStyleListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
            if (key != null && (key.startsWith(ColorPicker.THREAD_BUBBLE_COLOR_KEY) || key.equals(ColorPicker.GLOBAL_BUBBLE_COLOR_KEY)
                    || key.startsWith("THREAD_BUBBLES") || key.equals("FULL_WIDTH_MESSAGES") || key.equals("LARGE_THREAD_PHOTOS"))) {
                notifyDataSetChanged();
            }
        }
    };

    /**
     * Reads the thread colour of the open thread; callers redraw.
     */
    public void updateContactColor() {
        mContactColor = Preferences.sInstance.getContactColor(mFragment.mThread.id, false);
    }

    /**
     * The thread's bubble colour (ColorPicker's BACKGROUND_COLOR), else the global one, colours
     * sent messages.
     */
    @Override
    void readStyle() {
        int threadId = mFragment.mThread.id;
        mBubblesEnabled = Preferences.sInstance.getBubblesEnabled(threadId);
        mFullWidthMessages = Preferences.sInstance.fullWidthMessages();
        mLargePhotos = Preferences.sInstance.largeThreadPhotos();
        SharedPreferences prefs = Preferences.sInstance.prefs;
        if (prefs != null) {
            mSentColor = prefs.getInt(ColorPicker.THREAD_BUBBLE_COLOR_KEY + threadId, prefs.getInt(ColorPicker.GLOBAL_BUBBLE_COLOR_KEY, 0xFFEEEEEE));
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        long threadId = args == null ? -1 : args.getLong("THREAD_ID", -1);
        Uri uri = Uri.withAppendedPath(Telephony.MmsSms.CONTENT_CONVERSATIONS_URI, String.valueOf(threadId));
        return new CursorLoader(mActivity, uri, PROJECTION, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        swapCursor(null);
    }

    /**
     * Selected messages that left the thread are forgotten before the rows are redrawn.
     */
    @Override
    protected void onCursorSwapped(boolean countChanged) {
        pruneSelection();
        super.onCursorSwapped(countChanged);
    }

    /**
     * Scrolls the list to the message with SMS id messageId (a search result), if it is in the
     * thread.
     */
    public void prescrollToMessage(int messageId) {
        if (mCursor == null || mCursor.isClosed()) return;
        for (int position = 0; mCursor.moveToPosition(position); position++) {
            if (!isMms(mCursor) && getLong(mCursor, Telephony.BaseMmsColumns._ID, -1) == messageId) {
                if (mFragment.mList != null) mFragment.mList.scrollToPosition(position);
                return;
            }
        }
    }

    /**
     * Leaves multi-select and forgets the selection. With update set the rows and the menu are
     * redrawn and the scroll helper follows scrolling again.
     */
    @Override
    public void clearMultiSelect(boolean update) {
        super.clearMultiSelect(update);
        mMultiSelectedMessageUris.clear();
        if (mFragment.mHideHelperScrollListener != null) mFragment.mHideHelperScrollListener.skipStateChangeRequests = false;
        if (update) mActivity.invalidateOptionsMenu();
    }

    public ArrayList getSelectedMessageUris() {
        return new ArrayList<>(mMultiSelectedMessageUris);
    }

    @Override
    public Bundle save() {
        Bundle bundle = super.save();
        bundle.putParcelableArrayList(SAVED_SELECTED_URIS, mMultiSelectedMessageUris);
        return bundle;
    }

    @Override
    public void restore(Bundle bundle) {
        super.restore(bundle);
        mMultiSelectedMessageUris.clear();
        ArrayList<Uri> uris = bundle == null ? null : bundle.<Uri>getParcelableArrayList(SAVED_SELECTED_URIS);
        if (uris != null) mMultiSelectedMessageUris.addAll(uris);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        super.onBindViewHolder(viewHolder, position);
        if (!(viewHolder instanceof MessageHolder)) return;
        final MessageHolder holder = (MessageHolder) viewHolder;
        boolean selected = mMultiSelectEnabled && mMultiSelectedMessageUris.contains(holder.messageUri);
        holder.itemView.setBackgroundColor(selected ? 0x553F51B5 : Color.TRANSPARENT);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onMessageClicked(holder);
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (mMultiSelectEnabled) onMessageClicked(holder);
                else showMessageOptions(holder);
                return true;
            }
        });
    }

    /**
     * Received rows show the thread's contact picture when it is loaded.
     */
    @Override
    void bindContactImage(MessageHolder holder, boolean incoming) {
        if (holder.contactImage == null) return;
        if (mFragment.mThread.conversationImage != null) holder.contactImage.setImageDrawable(mFragment.mThread.conversationImage);
        else holder.contactImage.setImageResource(R.drawable.unknown_contact);
    }

    /**
     * In multi-select a tap toggles the message. Otherwise a failed message is resent and an MMS
     * attachment is opened.
     */
    void onMessageClicked(MessageHolder holder) {
        if (holder.messageUri == null) return;
        if (mMultiSelectEnabled) {
            if (!mMultiSelectedMessageUris.remove(holder.messageUri)) mMultiSelectedMessageUris.add(holder.messageUri);
            notifyItemChanged(holder.getAdapterPosition());
            mActivity.invalidateOptionsMenu();
        } else if (holder.failed) {
            resend(holder.messageUri, holder.mms, holder.text);
        } else if (holder.parts != null) {
            ArrayList parts = holder.parts;
            if (MmsViewProcessing.attachmentsContainsImage(parts)) {
                ResourceUtils.viewUri(mActivity, MmsViewProcessing.getImagePartUri(parts), MmsViewProcessing.getImagePartMime(parts));
            } else if (MmsViewProcessing.attachmentsContainsVideo(parts)) {
                ResourceUtils.viewUri(mActivity, MmsViewProcessing.getVideoPartUri(parts), MmsViewProcessing.getVideoPartMime(parts));
            } else if (MmsViewProcessing.attachmentsContainsAudio(parts)) {
                ResourceUtils.viewUri(mActivity, MmsViewProcessing.getAudioPartUri(parts), MmsViewProcessing.getAudioPartMime(parts));
            } else if (MmsViewProcessing.attachmentsContainsContact(parts)) {
                ResourceUtils.processVCard(mActivity, parts);
            }
        }
    }

    /**
     * Sends a failed message again from its own row: an SMS with its body to the thread's number,
     * an MMS by reloading its stored SendReq.
     */
    void resend(final Uri messageUri, final boolean mms, final String body) {
        final int threadId = mFragment.mThread.id;
        EventBus.getDefault().post(new LocalNotification(mActivity.getString(R.string.thread_resending)));
        ExecutorManager.mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (mms) {
                        SendReq sendReq = (SendReq) PduPersister.getPduPersister(mActivity).load(messageUri);
                        MessageManager.sendMms(mActivity, sendReq, threadId, messageUri);
                    } else {
                        MessageManager.resendFailedSms(mActivity, mFragment.mThread, new ThreadCache.SmsMessage(
                                ContentUris.parseId(messageUri), threadId, 0, Telephony.Sms.MESSAGE_TYPE_FAILED, false, body));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    EventBus.getDefault().post(new LocalNotification(mActivity.getString(R.string.thread_resend_failed)));
                }
                EventBus.getDefault().post(new ThreadUpdate(threadId));
            }
        });
    }

    /**
     * Long-press menu of one message. Entries: copy text (when there is text) and save attachments
     * (MMS with media).
     */
    void showMessageOptions(final MessageHolder holder) {
        final ArrayList<Integer> actions = new ArrayList<>();
        if (!TextUtils.isEmpty(holder.text)) actions.add(R.string.thread_copy_text);
        if (holder.parts != null && (MmsViewProcessing.attachmentsContainsImage(holder.parts)
                || MmsViewProcessing.attachmentsContainsVideo(holder.parts) || MmsViewProcessing.attachmentsContainsAudio(holder.parts))) {
            actions.add(R.string.thread_save_attachment);
        }
        if (actions.isEmpty()) return;

        String[] labels = new String[actions.size()];
        for (int n = 0; n < labels.length; n++) labels[n] = mActivity.getString(actions.get(n));

        final String text = holder.text;
        final ArrayList parts = holder.parts;
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity, R.style.AlertDialogTheme);
        builder.setTitle(R.string.thread_message_options);
        builder.setItems(labels, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (actions.get(which) == R.string.thread_copy_text) {
                    MaterialMessagingApp.getClipboard().setPrimaryClip(ClipData.newPlainText(mActivity.getString(R.string.thread_message_options), text));
                    EventBus.getDefault().post(new LocalNotification(mActivity.getString(R.string.thread_text_copied)));
                } else {
                    saveAttachments(parts);
                }
            }
        });
        DialogUtils.createShow(builder);
    }

    /**
     * Saving to the gallery needs the storage permission. Without it the parts wait in
     * MessageManager and ThreadFragment saves them once SaveMmsTask reports the permission.
     */
    void saveAttachments(ArrayList parts) {
        if (PermissionsManager.sInstance.hasExternalStorageWrite(mActivity)) {
            ResourceUtils.processMmsAttachmentSave(mActivity, parts);
        } else {
            MessageManager.sInstance.mPendingSaveParts = parts;
            MessageManager.sInstance.mPendingSaveThreadId = mFragment.mThread.id;
            PermissionsManager.sInstance.requestExternalStorageWrite(mActivity, new SaveMmsTask());
        }
    }

    /**
     * Drops selected messages that are no longer in the thread (e.g. after a delete).
     */
    void pruneSelection() {
        if (mCursor == null || mCursor.isClosed()) return;
        ArrayList<Uri> present = new ArrayList<>();
        for (int position = 0; mCursor.moveToPosition(position); position++) present.add(messageUri(mCursor));
        for (Iterator<Uri> it = mMultiSelectedMessageUris.iterator(); it.hasNext(); ) {
            if (!present.contains(it.next())) it.remove();
        }
    }
}
