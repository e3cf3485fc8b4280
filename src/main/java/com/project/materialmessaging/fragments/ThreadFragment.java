/*
 * Shows one message thread with its editor, attachment preview and recipient chips, and drives
 * sending, scheduling and drafts for it. A MessageThread event goes to
 * processIncomingThreadRequest, which saves the draft of the previous thread, swaps mThread,
 * empties the list and then, by thread type, either loads messages through loader 0 with mAdapter
 * or prepares an empty editor with chips. A send tap passes a default-app check and an optional
 * confirm, has its chips resolved into contacts, and reaches sendSmsOrMms, which fades the editor
 * and hands the payload to MessageManager. MessageManager's attachment fields (mBytes, mMimeType,
 * rawUri) are shared by the preview, draft and send code. Event bus and preference listeners are
 * registered in onResume and removed in onPause, and most view work is posted to the main-looper
 * mHandler.
 */
package com.project.materialmessaging.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.job.JobInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PersistableBundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.android.datetimepicker.date.DatePickerDialog;
import com.android.datetimepicker.time.RadialPickerLayout;
import com.android.datetimepicker.time.TimePickerDialog;
import com.project.materialmessaging.MaterialJobScheduler;
import com.project.materialmessaging.MaterialJobScheduler.Job;
import com.project.materialmessaging.MaterialMessagingApp;
import com.project.materialmessaging.Messager;
import com.project.materialmessaging.QuickReply;
import com.project.materialmessaging.R;
import com.project.materialmessaging.caches.ConversationsCache;
import com.project.materialmessaging.classes.ArrayAdapter;
import com.project.materialmessaging.classes.Contact;
import com.project.materialmessaging.classes.DummyCursor;
import com.project.materialmessaging.classes.LocalNotification;
import com.project.materialmessaging.classes.MaterialImageView;
import com.project.materialmessaging.classes.MaterialLayoutManager;
import com.project.materialmessaging.classes.OnBackPressed;
import com.project.materialmessaging.classes.SmoothInterpolator;
import com.project.materialmessaging.classes.ThreadBackOverride;
import com.project.materialmessaging.classes.UpdateBackground;
import com.project.materialmessaging.fragments.adapters.FavoritesAdapterWithCallbacks;
import com.project.materialmessaging.fragments.adapters.GroupContactsAdapter;
import com.project.materialmessaging.fragments.adapters.GroupsAdapterWithCallbacks;
import com.project.materialmessaging.fragments.adapters.ThreadAdapterWithCallbacks;
import com.project.materialmessaging.fragments.callbacks.HideMmsPreviewListener;
import com.project.materialmessaging.fragments.classes.DeleteAllSelectedMessages;
import com.project.materialmessaging.fragments.classes.DeleteAllUnlockedMessages;
import com.project.materialmessaging.fragments.classes.MessagePayload;
import com.project.materialmessaging.fragments.classes.MessageThread;
import com.project.materialmessaging.fragments.classes.ResetMmsAttachmentSwitcher;
import com.project.materialmessaging.fragments.classes.SendConfirm;
import com.project.materialmessaging.fragments.classes.ShowMmsAttachmentSwitcherAsLoading;
import com.project.materialmessaging.fragments.classes.ShowMmsPreview;
import com.project.materialmessaging.fragments.classes.ThreadUpdate;
import com.project.materialmessaging.listeners.HideExtraOnScrollListener;
import com.project.materialmessaging.listeners.HideExtraOnScrollListener.Experience;
import com.project.materialmessaging.managers.AnalyticsManager;
import com.project.materialmessaging.managers.ChipsManager;
import com.project.materialmessaging.managers.DefaultMessagingAppStatusManager;
import com.project.materialmessaging.managers.DraftsManager;
import com.project.materialmessaging.managers.ExecutorManager;
import com.project.materialmessaging.managers.MessageManager;
import com.project.materialmessaging.managers.NotificationManager;
import com.project.materialmessaging.managers.permissions.CameraTask;
import com.project.materialmessaging.managers.permissions.GalleryTask;
import com.project.materialmessaging.managers.permissions.PermissionsChanged;
import com.project.materialmessaging.managers.permissions.PermissionsManager;
import com.project.materialmessaging.managers.permissions.SaveMmsTask;
import com.project.materialmessaging.mms.ContentType;
import com.project.materialmessaging.utils.AnimationUtils;
import com.project.materialmessaging.utils.AnimationUtils.PaddingAnimator;
import com.project.materialmessaging.utils.ArrayAdapterBuilder;
import com.project.materialmessaging.utils.BlacklistUtils;
import com.project.materialmessaging.utils.ContactUtils;
import com.project.materialmessaging.utils.DeleteUtils;
import com.project.materialmessaging.utils.DialogUtils;
import com.project.materialmessaging.utils.Preferences;
import com.project.materialmessaging.utils.ResourceUtils;
import com.project.materialmessaging.utils.ThreadUtils;
import com.soundcloud.android.crop.Crop;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import jp.wasabeef.recyclerview.animators.FadeInAnimator;

/**
 * The fragment is its own listener for editor clicks and long clicks, editor layout changes,
 * preference changes and both schedule pickers, so onClick and the picker callbacks dispatch on
 * view ids and thread type. As a ThreadBackOverride it is registered on the host in onAttach and
 * unregistered in onDetach, so the activity can ask shouldOverrideBack and handleBackOverride only
 * while attached.
 */
public class ThreadFragment extends Fragment implements
        SharedPreferences.OnSharedPreferenceChangeListener, View.OnClickListener, View.OnLayoutChangeListener, View.OnLongClickListener,
        DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener, ThreadBackOverride
{

    /**
     * Milliseconds used for all four item animator durations in setupAdapter; SEND_TEXT_ANIMATION
     * is the editor fade length passed to AnimationUtils.fadeOutSend.
     */
    static public final int ITEM_ANIMATION = 250;
    static public final int SEND_TEXT_ANIMATION = 250;
    /**
     * sendSms waits this many milliseconds before clearing the editor and sending when the payload
     * has more than one line, and sends at once otherwise.
     */
    static public final int PADDING_ADJUSTMENT_DELAY = 750;
    static public final int RIPPLE_DRAWABLE_DELAY = 300;

    /*
     * Request codes used with startActivityForResult() to identify what type of result is returned.
     */
    public static final int CAMERA_SHOT = 0;
    public static final int IMAGE = 1;
    public static final int IMAGE_URL = 2;
    /**
     * processIncomingThreadRequest chooses GIF instead of IMAGE only when the shared MIME type is
     * exactly "image/gif".
     */
    public static final int GIF = 3;
    public static final int RECORD_VIDEO = 4;
    public static final int VIDEO = 5;
    public static final int RECORD_AUDIO = 6;
    public static final int AUDIO = 7;
    public static final int CONTACT = 8;
    public static final int RINGTONE_PICKER = 9;
    /**
     * BACKGROUND is the request code of showGallery, so an image picked with it becomes the thread
     * background in onActivityResult rather than an attachment.
     */
    public static final int BACKGROUND = 10;

    /*
     * Saved state
     */
    private static final String SAVED_THREAD = "SAVED_THREAD";
    /**
     * Holds mAdapter's own Bundle; when there is no saved state setupAdapter passes null to
     * mAdapter.restore instead of reading this key.
     */
    private static final String SAVED_ADAPTER_STATE = "SAVED_ADAPTER_STATE";

    /*
     * Attaching mode
     */
    public static final int READY_TO_ATTACH = 0;
    /**
     * Child indexes for mAttachSwitcher.setDisplayedChild: ATTACHING is shown while an attachment
     * loads or a send is under way, READY_TO_ATTACH when the switcher is reset.
     */
    public static final int ATTACHING = 1;

    /**
     * Child indexes for mSendSwitcher, used in the same way as the attach pair: SENDING while a
     * message is going out, READY_TO_SEND after a ResetMmsAttachmentSwitcher event.
     */
    private static final int SENDING = 1;
    private static final int READY_TO_SEND = 0;

    /**
     * Starts as an empty MessageThread, which isValidThread rejects; it is replaced by each
     * incoming thread request, restored from saved state, and reset to a new empty thread after a
     * back event.
     */
    public MessageThread mThread = new MessageThread();
    public HideExtraOnScrollListener mHideHelperScrollListener;
    /**
     * These views are bound by ButterKnife in onCreateView and reset in onDestroyView, which is
     * why posted runnables check mSend, mAttachMms or mList for null before touching them.
     */
    @InjectView (R.id.messageList) public RecyclerView mList;
    @InjectView (R.id.mmsAttachmentContainer) public LinearLayout mMmsImagePreviewContainer;
    @InjectView (R.id.mmsAttachmentPreview) public ImageView mMmsImagePreview;
    @InjectView (R.id.messageEditor) public EditText mEditor;
    @InjectView (R.id.attachMms) ImageView mAttachMms;
    @InjectView (R.id.threadSendMessage) ImageView mSend;
    @InjectView (R.id.attachSwitcher) ViewSwitcher mAttachSwitcher;
    @InjectView (R.id.sendSwitcher) ViewSwitcher mSendSwitcher;
    @InjectView (R.id.smsSendingProgressBar) ProgressBar mSendProgressBar;
    @InjectView (R.id.attachProgressBar) ProgressBar mAttachProgressBar;
    @InjectView (R.id.messageEditorContainer) LinearLayout mEditorContainer;
    @InjectView (R.id.mmsUnAttach) ImageView mRemoveAttachment;
    @InjectView (R.id.mmsRotate) ImageView mRotateAttachment;
    @InjectView (R.id.messageSeperator) View mMessageSeparator;
    @InjectView (R.id.threadBackground) ImageView mThreadBackground;
    @InjectView (R.id.groupContactsContainer) FrameLayout mGroupContactsContainer;
    @InjectView (R.id.groupContacts) RecyclerView mGroupContacts;

    public ThreadAdapterWithCallbacks mAdapter;
    public GroupContactsAdapter mGroupAdapter;
    public MaterialLayoutManager mLayoutManager;
    /**
     * All delayed work is posted here; mClearMessage, mShowChips and mSendingDelayChecker are kept
     * as fields so removeCallbacks can cancel exactly those instances.
     */
    public Handler mHandler = new Handler(Looper.getMainLooper());
    public ChipsManager mChipsManager;
    public GroupsAdapterWithCallbacks mContactGroupsAdapter;
    public FavoritesAdapterWithCallbacks mContactFavoritesAdapter;

    /**
     * Moves mList's bottom padding to match the editor height; created in onCreateView and driven
     * from onLayoutChange.
     */
    private PaddingAnimator mPaddingAnimator;

    /**
     * Set in onAttach by casting the host, so the fragment can only live inside a Messager or a
     * subclass such as QuickReply.
     */
    Messager mActivity;

    /**
     * Posted one second after enableSendingMode. If MessageManager still reports SENDING at that
     * point, the send button animation stops and both switchers show progress; a send that
     * finished within the second leaves the editor as it is.
     */
    Runnable mSendingDelayChecker = new Runnable()
    {
        @Override
        public void run() {
            if (MessageManager.sInstance.mMessageState == MessageManager.SENDING)
            {
                if (mSend != null)
                {
                    AnimationUtils.sendButtonStopAnimation(mSend, null);
                    mAttachSwitcher.setDisplayedChild(ATTACHING);
                    mSendSwitcher.setDisplayedChild(SENDING);
                }
            }
        }
    };

    /**
     * True from the moment send is pressed until enableSendingMode runs, or until a send with no
     * recipient is refused. While it is set,
     * saveDraft stores nothing, so the text being sent is not also kept as a draft when the thread
     * changes or closes.
     */
    private boolean mPreSendingPrep = false;

    /**
     * Called from sendMessage once a payload is about to go to MessageManager; it ends the
     * pre-send window and arranges both ways the progress can appear.
     */
    private void enableSendingMode()
    {
        mPreSendingPrep = false; // at this point it is safe turn off the preSending flag
        mHandler.postDelayed(mSendingDelayChecker, 1000);

        // Show the sending progress once the messages cursor changes
        mAdapter.mCursorChangeCallbacks.add(new RecyclerViewCursorAdapter.OnCursorChangeCallback()
        {
            public void onCursorChanged() {
                if (mAttachSwitcher != null && mSendSwitcher != null) {
                    mAttachSwitcher.setDisplayedChild(ATTACHING);
                    mSendSwitcher.setDisplayedChild(SENDING);
                    mAttachMms.setImageResource(R.drawable.ic_attach_dark);
                }
            }
        });
    }

    /**
     * Joins each contact's name in list order with nothing between them; an empty list gives an
     * empty string, and two contacts named "Al" and "Bea" give "AlBea".
     */
    final String getName(ArrayList<Contact> contacts)
    {
        String text = "";
        for (Contact contact : contacts) {
            text+= contact.getName();
        }
        return text;
    }

    /**
     * Posted to the main looper so it can be called from mClearMessage: it empties the editor,
     * fades out the attachment preview and clears MessageManager's attachment state in that order.
     */
    final void clearMessage()
    {
        mHandler.post(new Runnable()
        {
            public void run() {
                mEditor.setText("");
                hideMmsPreview(true, null);
                MessageManager.sInstance.clear();
            }
        });
    }

    /**
     * Empties the list before a new thread loads: a DummyCursor replaces the old messages and the
     * adapter is reattached. Any exception is printed and the thread switch continues.
     */
    final void clearMessages()
    {
        try
        {
            mAdapter.swapCursor(new DummyCursor());
            mAdapter.notifyDataSetChanged();
            mList.setAdapter(mAdapter);
            // Destroying loader 0 matters because initLoader reuses an existing loader with the
            // same id and ignores the new THREAD_ID argument, so the next initAdapter would
            // otherwise keep showing the previous thread.
            getLoaderManager().destroyLoader(0);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs in onCreateView before setupAdapter, so initAdapter already sees the restored thread.
     * Overlays and background are posted to the view pager so they run after the current view
     * setup, when threadOpen can read the pager's page.
     */
    private void handleRestoredThreadState(Bundle savedInstanceState)
    {
        mThread = savedInstanceState != null ? (MessageThread) savedInstanceState.getParcelable(SAVED_THREAD) : new MessageThread();
        mActivity.mMainViewPager.post(new Runnable()
        {
            public void run() {
                if (threadOpen()) {
                    updateOverlays();
                }
                updateThreadBackground();
            }
        });
    }

    /**
     * Reached when shouldOverrideBack is true. In multi-select the back press only ends the
     * selection; otherwise the thread is new, has text or an attachment but no chips, so the user
     * is asked before ClearMessageClickListener discards it.
     */
    @Override
    public void handleBackOverride()
    {
        if (mAdapter.mMultiSelectEnabled) {
            mAdapter.clearMultiSelect(true);
            mActivity.invalidateOptionsMenu();
        }
        else
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity, R.style.AlertDialogTheme);
            builder.setTitle(R.string.dialog_attention_title);
            builder.setMessage(R.string.dialog_are_you_sure_lock_message);
            builder.setNegativeButton(android.R.string.no, null);
            builder.setPositiveButton(android.R.string.yes, new ClearMessageClickListener(this));
            DialogUtils.createShow(builder);
        }
    }

    /**
     * Shared end of every request that opens a thread without stored messages: untinted editor
     * (Color.WHITE means no custom color), default overlays, and chips shown after the animation
     * delay through mShowChips, which a back event cancels.
     */
    private void handleThreadStartedWithoutRecipients()
    {
        setEditorColors(Color.WHITE);
        mActivity.clearTitleText(false);
        mActivity.setAppOverlaysToDefault();
        mHideHelperScrollListener.setDefault(true);
        mHandler.postDelayed(mShowChips, Preferences.sInstance.getAnimationDelay().milliseconds());
        mActivity.displayThread();
    }

    /**
     * Only an existing thread that is on screen lets the activity rebuild its toolbar; new threads
     * keep whatever toolbar they have.
     */
    private void handleToolbar()
    {
        if (threadOpen())
        {
            if (mThread.type == MessageThread.Type.EXISTING_THREAD) {
                mActivity.processToolbarLogic();
            }
        }
    }

    /**
     * Returns true when the group contacts panel was visible, so the multi-select cancel item can
     * close the panel first and only end multi-select on a later tap. With animation the panel
     * turns GONE after the fade, but the result is returned at once.
     */
    private boolean hideMmsPeople(boolean animate)
    {
        boolean hidden = false;
        if (mGroupContactsContainer.getVisibility() == View.VISIBLE) {
            if (animate) AnimationUtils.fadeOut(mGroupContactsContainer, new AnimationUtils.FadeOutListener()
            {
                public void onFaded() {
                    mGroupContactsContainer.setVisibility(View.GONE);
                }
            });
            else mGroupContactsContainer.setVisibility(View.GONE);
            hidden = true;
        }
        return hidden;
    }

    /**
     * A value of -1 means no search hit to jump to; otherwise the scroll waits for the next cursor
     * change, when the target message is actually in the adapter.
     */
    final void handlePrescrollFromSearchSelection()
    {
        if (mThread.prescrollToMessage != -1) {
            mAdapter.mCursorChangeCallbacks.add(new RecyclerViewCursorAdapter.OnCursorChangeCallback()
            {
                public void onCursorChanged() {
                    mAdapter.prescrollToMessage(mThread.prescrollToMessage);
                }
            });
        }
    }

    /**
     * The draft is read only after the messages cursor arrives, so it is restored into a thread
     * whose list is already loaded.
     */
    final void handleRestoreDraftSequence()
    {
        mAdapter.mCursorChangeCallbacks.add(new RecyclerViewCursorAdapter.OnCursorChangeCallback()
        {
            public void onCursorChanged() {
                restoreDraft();
            }
        });
    }

    /**
     * New threads have no stored id to mark, so they are only logged.
     */
    private void markThreadRead()
    {
        if (!isValidThread()) Log.d(ThreadFragment.class.getSimpleName(), "Is not valid thread");
        else {
            ThreadUtils.markRead(mActivity, mThread.id);
        }
    }

    public static ThreadFragment newInstance()
    {
        return new ThreadFragment();
    }

    /**
     * The contact name lookup runs on the executor thread, and the chip is added from there with
     * the looked-up name and the raw address.
     */
    private void populateRecipient(final String address)
    {
        ExecutorManager.mExecutor.execute(new Runnable()
        {
            public void run() {
                final String name = ContactUtils.getContactNameFromNumber(mActivity, address);
                Contact contact = new Contact(name, address);
                mChipsManager.addContact(contact, true);
            }
        });
    }

    /**
     * Handles every way a thread is opened. The order is needed: the old thread's draft is saved
     * while mThread still points to it, then mThread is replaced, chips and messages are cleared,
     * and only then is the new thread set up by type.
     */
    private void processIncomingThreadRequest(MessageThread thread)
    {
        // A back press posts mClearMessage with the animation delay. If it were still pending it
        // would wipe the text or attachment that the new request puts into the editor, for example
        // SEND_TO_WITH_TEXT.
        mHandler.removeCallbacks(mClearMessage);
        // Back events and multi-select set this flag to stop the scroll listener from changing
        // state; a newly opened thread turns that behaviour back on.
        mHideHelperScrollListener.skipStateChangeRequests = false;
        saveDraft(mActivity, mThread, mEditor, mChipsManager, mMmsImagePreviewContainer);
        mThread = thread; mActivity.invalidateOptionsMenu();
        updateThreadBackground();
        mChipsManager.clearChips();
        clearMessages();
        switch (mThread.type)
        {
            case SENDTO:
                AnalyticsManager.sInstance.sendEvent(ThreadFragment.class.getSimpleName(), "processIncomingThreadRequest", "SENDTO");
                populateRecipient(mThread.getSmsPhoneNumber());
                handleThreadStartedWithoutRecipients();
                break;
            case TEMP_THREAD:
                AnalyticsManager.sInstance.sendEvent(ThreadFragment.class.getSimpleName(), "processIncomingThreadRequest", "TEMP_THREAD");
                handleThreadStartedWithoutRecipients();
                break;
            case EXISTING_THREAD:
                AnalyticsManager.sInstance.sendEvent(ThreadFragment.class.getSimpleName(), "processIncomingThreadRequest", "EXISTING_THREAD");
                mAdapter.updateContactColor();
                // getContactColor returns Color.WHITE for a thread without its own color, which
                // setEditorColors treats as untinted.
                int settingsColor = Preferences.sInstance.getContactColor(mThread.id, false);
                setEditorColors(settingsColor);
                updateOverlays();
                markThreadRead();
                mGroupAdapter.notifyDataSetChanged();
                mHideHelperScrollListener.setDefault(true);
                mActivity.setTitleText(mThread.name, true);
                hideMmsPeople(false);
                mChipsManager.hideChips();
                // QuickReply leaves the thread's notification in place; the full app clears it
                // when the thread opens.
                if (!(mActivity instanceof QuickReply)) NotificationManager.sInstance.clearRegularNotification(mThread.id);
                // After 300 ms, and only if the fragment is still attached, the draft and
                // prescroll callbacks are registered before initAdapter so they fire on the cursor
                // change that this load produces.
                mHandler.postDelayed(new Runnable()
                {
                    public void run() {
                        if (!isDetached()) {
                            handleRestoreDraftSequence();
                            handlePrescrollFromSearchSelection();
                            initAdapter();
                            mActivity.displayThread();
                        }
                    }
                }, 300);
                break;
            case SEND_TO_WITH_TEXT:
                AnalyticsManager.sInstance.sendEvent(ThreadFragment.class.getSimpleName(), "processIncomingThreadRequest", "SEND_TO_WITH_TEXT");

                // Text and recipient are each optional; an empty address leaves the chips empty
                // for the user to fill in.
                if (!TextUtils.isEmpty(mThread.sendToMessage)) mEditor.setText(mThread.sendToMessage);
                if (!TextUtils.isEmpty(mThread.sendToAddress)) populateRecipient(mThread.sendToAddress);

                handleThreadStartedWithoutRecipients();
                break;
            case SEND_TO_WITH_URI:
                AnalyticsManager.sInstance.sendEvent(ThreadFragment.class.getSimpleName(), "processIncomingThreadRequest", "SEND_TO_WITH_URI");
                final Intent intent = new Intent();
                intent.setData(mThread.sendToUri);
                Log.d(ThreadFragment.class.getSimpleName(), "Mime Type: " + mThread.sendToMime);
                Log.d(ThreadFragment.class.getSimpleName(), "Uri: " + mThread.sendToUri);
                // Maps the shared MIME type to a request code: audio gives AUDIO, video gives
                // VIDEO, an image gives GIF for exactly "image/gif" and IMAGE otherwise, a vCard
                // gives CONTACT, and any other type gives -1.
                int result = ContentType.isAudioType(mThread.sendToMime) ? AUDIO :
                        ContentType.isVideoType(mThread.sendToMime) ? VIDEO :
                        ContentType.isImageType(mThread.sendToMime) ? (!TextUtils.isEmpty(mThread.sendToMime) && "image/gif".equals(mThread.sendToMime) ? GIF : IMAGE) :
                        ContentType.isVCard(mThread.sendToMime) ? CONTACT : -1;
                Log.d(ThreadFragment.class.getSimpleName(), "RequestCode: " + result);
                if (result != -1) {
                    mEditor.setText(mThread.sendToMessage);
                    // The shared URI is fed through onActivityResult as if a picker had returned
                    // it; none of these codes is BACKGROUND, so the attachment goes to
                    // MessageManager.processMmsAttachmentSelection for this thread.
                    onActivityResult(result, Activity.RESULT_OK, intent);
                    handleThreadStartedWithoutRecipients();
                }
                else {
                    // An unsupported type only shows a notification; the editor is not prepared
                    // and the chips are not shown.
                    EventBus.getDefault().post(new LocalNotification(mActivity.getString(R.string.invalid_file_type)));
                }
        }
    }

    /**
     * Send clicks are detached so a second tap cannot send twice. They are restored in
     * sendMessage, or here when no chip resolves to a contact, which also lets drafts save again.
     * A thread that is not yet stored takes its recipients from the chips.
     */
    private void processPostSendPressConfirm(final MessagePayload payload)
    {
        mSend.setOnClickListener(null);
        mPreSendingPrep = true;
        // For a new thread the chips are resolved asynchronously; an existing thread already knows
        // its recipients and goes straight to sendSmsOrMms.
        if (!mThread.isExistingThread()) mChipsManager.getContactsFromChips(new ChipsManager.ContactsFromChipsCallback()
        {
            public void getContacts(ArrayList<Contact> contacts) {
                if (contacts.size() == 0)
                {
                    EventBus.getDefault().post(new LocalNotification(mActivity.getString(R.string.no_contacts)));
                    mPreSendingPrep = false;
                    if (mSend != null) mSend.setOnClickListener(ThreadFragment.this);
                }
                else {
                    new SendMessageContactsListener(ThreadFragment.this, payload).onContactsObtained(contacts);
                }
            }
        });
        else sendSmsOrMms(payload);
    }

    /**
     * With send confirmation enabled, a ConfirmFragment is shown and the send continues only
     * through onEvent(SendConfirm), which calls the same processPostSendPressConfirm as the direct
     * path.
     */
    final void processSendConfirm(MessagePayload payload) {
        if (Preferences.sInstance.sendConfirm()) {
            ConfirmFragment.newInstance(ConfirmFragment.ConfirmFragmentType.SEND_CONFIRM, mActivity.getString(R.string.header_send_confirm), payload)
                    .show(mActivity);
        }
        else
        {
            processPostSendPressConfirm(payload);
        }
    }

    /**
     * After the activity is recreated, picker dialogs that were open are found by the class-name
     * tags used when showing them and get this new fragment as their listener; otherwise the
     * chosen time or date would reach the destroyed instance.
     */
    private void reattachDateTimeDialogs()
    {
        TimePickerDialog timePickerDialog = (TimePickerDialog) mActivity.getFragmentManager().findFragmentByTag(TimePickerDialog.class.getName());
        if (timePickerDialog != null) {
            timePickerDialog.setOnTimeSetListener(this);
        }

        DatePickerDialog datePickerDialog = (DatePickerDialog) mActivity.getFragmentManager().findFragmentByTag(DatePickerDialog.class.getName());
        if (datePickerDialog != null) {
            datePickerDialog.setOnDateSetListener(this);
        }
    }

    /**
     * The camera is only launched if some app handles image capture; the picture is written to a
     * fresh temp file URI and its result comes back as CAMERA_SHOT, which onActivityResult passes
     * to MessageManager.
     */
    final void requestCameraShot()
    {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        if (intent.resolveActivity(mActivity.getPackageManager()) != null)
        {
            intent.putExtra(MediaStore.EXTRA_OUTPUT, ResourceUtils.generateNewTempFileUri(mActivity));
            startActivityForResult(intent, CAMERA_SHOT);
        }
        else
        {
            EventBus.getDefault().post(new LocalNotification(mActivity.getString(R.string.no_camera_app)));
        }
    }

    /**
     * Posted so it runs after onCreateView finishes, when mThread has been restored; the null
     * check covers views reset before the post runs.
     */
    private void restoreContactColor()
    {
        mHandler.post(new Runnable()
        {
            public void run() {
                if (mAttachMms != null) setEditorColors(Preferences.sInstance.getContactColor(mThread.id, true));
            }
        });
    }

    /**
     * Only stored threads have drafts keyed by id; the result arrives later in
     * DraftRetrievedCallback.
     */
    final void restoreDraft()
    {
        if (isValidThread()) {
            DraftsManager.sInstance.getDraft(mThread.id, new DraftRetrievedCallback(this));
        }
    }

    /**
     * Captures the text and MessageManager's attachment, then always empties the editor, the
     * preview and the attachment, even when nothing is saved. Returns true when a save was
     * started; for a new conversation the save itself happens later, after the chips resolve.
     */
    private boolean saveDraft(final Context context, MessageThread thread, EditText editor, ChipsManager chipsManager, View previewContainer)
    {
        boolean savingDraft = false;
        final int threadId = thread.id;
        final String draftText = editor.getText().toString();

        // Read before MessageManager.clear below, which resets this shared attachment state.
        final byte[] bytes = MessageManager.sInstance.mBytes;
        final String mimeType = MessageManager.sInstance.mMimeType;
        final Uri rawUri = MessageManager.sInstance.rawUri;

        final ArrayList<Contact> contacts = thread.contacts;
        editor.setText("");
        hideMmsPreview(false, null);
        MessageManager.sInstance.clear();

        // Nothing is stored during the pre-send window, or when there is neither text nor
        // attachment bytes.
        if (!mPreSendingPrep && (bytes.length != 0 || draftText.length() != 0))
        {
            boolean isMms = false;
            // Drafts made here are always passed with isMms false and an empty part URI.
            final Uri partUri = Uri.EMPTY;

            switch (thread.type)
            {
                // An existing thread saves under its own id, with the write delayed by the
                // animation delay.
                case EXISTING_THREAD:
                    savingDraft = true;
                    saveDraftPayloadToDisk(context, threadId, draftText, bytes, mimeType, rawUri, isMms, partUri, contacts, true);
                    break;
                // A new conversation is saved only if it has chips, since the draft needs
                // recipients; with no chips the result stays false and the back handler hides the
                // chips instead.
                default:
                    if (chipsManager.currentChipCount() != 0) {
                        chipsManager.getContactsFromChips(new ChipsManager.ContactsFromChipsCallback() {
                            public void getContacts(ArrayList<Contact> chipContacts) {
                                saveDraftForNewConversation(context, threadId, draftText, bytes, mimeType, rawUri, chipContacts);
                            }
                        });
                        savingDraft = true;
                    }
            }
        }

        return savingDraft;
    }

    /**
     * The draft is written only when this is the default messaging app, through onDefaultApp
     * (SaveNewConversationDraftListener): it belongs to the recipients' thread, where a
     * placeholder row stands for it until the thread is opened again and its chips come back.
     */
    final void saveDraftForNewConversation(Context context, int threadId, String draftText, final byte[] bytes, final String mimeType, Uri rawUri, ArrayList<Contact> contacts)
    {
        // The threadId argument is replaced: the id comes from the resolved contacts, so the draft
        // lands on the thread those recipients map to.
        threadId = MessageManager.sInstance.getThreadIdForContacts(contacts);
        DefaultMessagingAppStatusManager.sInstance.isDefaultMessagingApp(new SaveNewConversationDraftListener(this, context, threadId, draftText, bytes, mimeType, rawUri, contacts), false);
    }

    /**
     * The write runs on the scheduled executor, delayed by the animation delay when animate is
     * set. The recipients are kept with the draft, so a new conversation gets its chips back.
     */
    final void saveDraftPayloadToDisk(final Context context, final int threadId, final String draftText, final byte[] bytes, final String mimeType, final Uri rawUri, final boolean isMms, final Uri partUri, final ArrayList<Contact> contacts, final boolean animate)
    {
        // With animate true the write waits the preference's animation delay in milliseconds; with
        // false it is scheduled with zero delay.
        ExecutorManager.mScheduled.schedule(
            new SaveThreadDraftRunnable(context, threadId, draftText, bytes, mimeType, rawUri, isMms, partUri, contacts), animate ? Preferences.sInstance.getAnimationDelay().milliseconds() : 0, TimeUnit.MILLISECONDS);
    }

    /**
     * The message is saved and its job scheduled on the executor (ScheduleMessageRunnable).
     */
    final void scheduleMessage(final int hourOfDay, final int minute, final int year, final int monthOfYear, final int dayOfMonth, final String address)
    {
        // Progress is shown before the work starts on the executor; showing it is left to this
        // main-thread call.
        mActivity.showProgress();
        ExecutorManager.mExecutor.execute(new ScheduleMessageRunnable(this, hourOfDay, minute, year, monthOfYear, dayOfMonth, address));
    }

    /**
     * Reattaches the send click listener removed in processPostSendPressConfirm, then hands the
     * payload to MessageManager with the current pager page. QuickReply closes itself right after
     * handing it over when auto-close on send is enabled.
     */
    final void sendMessage(MessagePayload payload)
    {
        enableSendingMode();
        if (mSend != null) mSend.setOnClickListener(this);
        MessageManager.sInstance.send(mActivity.mMainViewPager.getCurrentItem(), payload);
        if (mActivity instanceof QuickReply) {
            if (Preferences.sInstance.autoCloseOnSend()) {
                mActivity.finish();
            }
        }
    }

    /**
     * The preview is hidden before sending; hideMmsPreview calls back at once if it is already
     * gone, and only after the fade otherwise.
     */
    final void sendMms(final MessagePayload payload) {
        hideMmsPreview(true, new HideMmsPreviewListener()
        {
            public void onPreviewHidden() {
                sendMessage(payload);
            }
        });
    }

    /**
     * A single-line payload is sent with no delay; a multi-line one waits
     * PADDING_ADJUSTMENT_DELAY. The attach icon switches to its disabled image once the editor is
     * cleared.
     */
    final void sendSms(final MessagePayload payload)
    {
        mHandler.postDelayed(new Runnable() {
            public void run() {
                mEditor.setText("");
                if (mAttachMms != null) {
                    mAttachMms.setImageResource(R.drawable.ic_attach_dark_disabled);
                }
                sendMessage(payload);
            }
        }, payload.mLineCount > 1 ? PADDING_ADJUSTMENT_DELAY : 0);
    }

    /**
     * The editor fades for SEND_TEXT_ANIMATION ms; the runnable puts the editor items back to full
     * alpha and the fade listener then chooses MMS or SMS by payload.mMmsRequired.
     */
    final void sendSmsOrMms(final MessagePayload payload)
    {
        AnimationUtils.fadeOutSend(mEditor, SEND_TEXT_ANIMATION, new Runnable()
        {
            public void run() {
                setEditorItemsAlpha(1f);
            }
        }, new AnimationUtils.FadeOutListener()
        {
            public void onFaded() {
                if (payload.mMmsRequired) sendMms(payload);
                else sendSms(payload);
            }
        });
    }

    /**
     * The job id is threadId cast to int, so scheduling again with the same id replaces the
     * earlier job, and ids beyond the int range are truncated. The same value goes into the extras
     * as ID_OF_SCHEDULED_MESSAGE.
     */
    final void sendToJobScheduler(long time, long threadId)
    {
        JobInfo.Builder builder = new JobInfo.Builder(((int) threadId),
                new ComponentName(mActivity, MaterialJobScheduler.class));

        PersistableBundle persistableBundle = new PersistableBundle();
        // The job type is stored as an enum ordinal, so the job reader depends on Job keeping the
        // same constant order.
        persistableBundle.putInt("JOB_TYPE", Job.JOB_TYPE_SEND_MESSAGE.ordinal());
        persistableBundle.putLong("ID_OF_SCHEDULED_MESSAGE", threadId);
        builder.setExtras(persistableBundle);
        // A persisted job survives a device reboot, which JobScheduler only allows for apps
        // holding the boot-completed permission.
        builder.setPersisted(true);
        // Minimum latency and deadline are both the remaining time, so the job runs at the chosen
        // moment. ScheduleMessageRunnable passes only future times, so the delay is positive.
        builder.setMinimumLatency(time - System.currentTimeMillis());
        builder.setOverrideDeadline(time - System.currentTimeMillis());

        // Cancelling first leaves at most one pending job per id; for a time 60,000 ms ahead both
        // latency and deadline come to about 60,000 ms.
        MaterialMessagingApp.getJobScheduler().cancel(((int) threadId));
        MaterialMessagingApp.getJobScheduler().schedule(builder.build());
    }

    final void setDefaultBackground() {
        mHandler.post(new DefaultBackgroundRunnable(this));
    }

    /**
     * Color.WHITE means no thread color: the icons lose their filter and the progress spinners go
     * gray on light tints or white on the dark tint. Any other color tints both icons and both
     * spinners with SRC_ATOP.
     */
    final void setEditorColors(int color)
    {
        int grayColor = 0xFF888888;
        if (color == Color.WHITE)
        {
            mAttachMms.clearColorFilter();
            mSend.clearColorFilter();
            switch (Preferences.sInstance.getAppTint()) {
                case LIGHT:
                case GRAY:
                case LIGHT_GRAY:
                    mSendProgressBar.getIndeterminateDrawable().setColorFilter(grayColor, PorterDuff.Mode.SRC_ATOP);
                    mAttachProgressBar.getIndeterminateDrawable().setColorFilter(grayColor, PorterDuff.Mode.SRC_ATOP);
                    break;
                case DARK:
                    mSendProgressBar.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                    mAttachProgressBar.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                    break;
            }
        }
        else
        {
            mAttachMms.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            mSend.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            mSendProgressBar.getIndeterminateDrawable().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            mAttachProgressBar.getIndeterminateDrawable().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        }
    }

    /**
     * Applies one alpha to every editor item that sendSmsOrMms fades, so they can be restored
     * together.
     */
    final void setEditorItemsAlpha(float alpha)
    {
        mAttachSwitcher.setAlpha(alpha);
        mSendSwitcher.setAlpha(alpha);
        mEditorContainer.setAlpha(alpha);
        mMessageSeparator.setAlpha(alpha);
    }

    /**
     * Builds the adapter, layout manager and scroll helper. The scroll helper gets the adapter and
     * layout manager before either state is restored, and the adapter gets the cursor-change
     * callback before it is attached to the list.
     */
    private void setupAdapter(Bundle savedInstanceState)
    {
        mAdapter = new ThreadAdapterWithCallbacks(mActivity, this);
        mAdapter.setHasStableIds(false);
        mAdapter.updateContactColor();

        mLayoutManager = new MaterialLayoutManager(mActivity);
        mLayoutManager.setStackFromEnd(true);

        mList.addOnScrollListener(mHideHelperScrollListener = new HideExtraOnScrollListener(mActivity, mActivity.mToolbarContainer,
                mEditorContainer, Experience.Thread, mLayoutManager, mAdapter));
        mHideHelperScrollListener.restore(savedInstanceState);
        mAdapter.restore(savedInstanceState == null ? null : savedInstanceState.getBundle(SAVED_ADAPTER_STATE));
        // The options menu depends on adapter state such as multi-select, so it is rebuilt after
        // every cursor change.
        mAdapter.mCursorChangeCallbacks.add(new RecyclerViewCursorAdapter.OnCursorChangeCallback()
        {
            public void onCursorChanged() {
                mActivity.invalidateOptionsMenu();
            }
        });

        mList.setLayoutManager(mLayoutManager);
        mList.setAdapter(mAdapter);
        mList.setItemAnimator(new FadeInAnimator());
        mList.getItemAnimator().setAddDuration(ITEM_ANIMATION);
        mList.getItemAnimator().setMoveDuration(ITEM_ANIMATION);
        mList.getItemAnimator().setChangeDuration(ITEM_ANIMATION);
        mList.getItemAnimator().setRemoveDuration(ITEM_ANIMATION);
        // Disables change animations, so an updated message row is redrawn in place instead of
        // cross-fading.
        mList.getItemAnimator().setSupportsChangeAnimations(false);
        mList.setRecyclerListener(new RecyclerView.RecyclerListener()
        {
            public void onViewRecycled(RecyclerView.ViewHolder holder) {
                mAdapter.recycle(holder);
            }
        });

        mGroupContacts.setLayoutManager(new LinearLayoutManager(mActivity));
        mGroupContacts.setAdapter(mGroupAdapter = new GroupContactsAdapter(this));
        // Starts loader 0 for the restored thread; nothing loads when there is no valid thread
        // yet.
        initAdapter();
    }

    /**
     * Wires all editor buttons to this fragment's onClick, with long click on send for scheduling,
     * then colors the editor for the app tint.
     */
    private void setupMessageEditor()
    {
        mEditorContainer.addOnLayoutChangeListener(this);
        mSend.setOnClickListener(this);
        mSend.setOnLongClickListener(this);
        mAttachMms.setOnClickListener(this);
        mRemoveAttachment.setOnClickListener(this);
        mRotateAttachment.setOnClickListener(this);
        mMmsImagePreview.setOnClickListener(this);

        // Each tint sets the editor text and hint colors, the background of both switchers and the
        // container, and a matching separator drawable; any other tint value leaves the layout's
        // defaults.
        switch (Preferences.sInstance.getAppTint())
        {
            case LIGHT:
                mEditor.setTextColor(mActivity.getResources().getColor(R.color.black));
                mEditor.setHintTextColor(mActivity.getResources().getColor(R.color.gray_hint));
                mAttachSwitcher.setBackgroundColor(mActivity.getResources().getColor(R.color.white));
                mSendSwitcher.setBackgroundColor(mActivity.getResources().getColor(R.color.white));
                mEditorContainer.setBackgroundColor(mActivity.getResources().getColor(R.color.white));
                mMessageSeparator.setBackgroundResource(R.drawable.message_separator_light);
                break;
            case GRAY:
                mEditor.setTextColor(mActivity.getResources().getColor(R.color.black));
                mEditor.setHintTextColor(mActivity.getResources().getColor(R.color.gray_hint));
                mAttachSwitcher.setBackgroundColor(mActivity.getResources().getColor(R.color.gray));
                mSendSwitcher.setBackgroundColor(mActivity.getResources().getColor(R.color.gray));
                mEditorContainer.setBackgroundColor(mActivity.getResources().getColor(R.color.gray));
                mMessageSeparator.setBackgroundResource(R.drawable.message_separator_gray);
                break;
            case LIGHT_GRAY:
                mEditor.setTextColor(mActivity.getResources().getColor(R.color.black));
                mEditor.setHintTextColor(mActivity.getResources().getColor(R.color.gray_hint));
                mAttachSwitcher.setBackgroundColor(mActivity.getResources().getColor(R.color.light_gray));
                mSendSwitcher.setBackgroundColor(mActivity.getResources().getColor(R.color.light_gray));
                mEditorContainer.setBackgroundColor(mActivity.getResources().getColor(R.color.light_gray));
                mMessageSeparator.setBackgroundResource(R.drawable.message_separator_light_gray);
                break;
            case DARK:
                mEditor.setTextColor(mActivity.getResources().getColor(R.color.white));
                mEditor.setHintTextColor(mActivity.getResources().getColor(R.color.light_hint));
                mAttachSwitcher.setBackgroundColor(mActivity.getResources().getColor(R.color.black));
                mSendSwitcher.setBackgroundColor(mActivity.getResources().getColor(R.color.black));
                mEditorContainer.setBackgroundColor(mActivity.getResources().getColor(R.color.black));
                mMessageSeparator.setBackgroundResource(R.drawable.message_separator_gray);
                break;
        }
    }

    /**
     * Loader 0 is keyed by THREAD_ID and mAdapter is its callbacks; initLoader reuses a running
     * loader, so clearMessages destroys it before a new thread.
     */
    public void initAdapter()
    {
        if (isValidThread()) {
            final Bundle args = new Bundle();
            args.putLong("THREAD_ID", mThread.id);
            getLoaderManager().initLoader(0, args, mAdapter);
        }
    }

    /**
     * Only a stored thread with a real id counts: new, SENDTO and shared-content threads all fail
     * this, so loading, draft restore, marking read and the custom background are skipped for
     * them.
     */
    public boolean isValidThread() {
        return mThread != null && mThread.id != -1 && mThread.type == MessageThread.Type.EXISTING_THREAD;
    }

    /**
     * Only RESULT_OK results are handled. BACKGROUND prepares the chosen image off the main thread
     * and opens the crop screen, whose result (6709) redraws. Every code not listed goes to MessageManager as an attachment for this
     * thread.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent intent)
    {
        // Canceled results and any other result code besides RESULT_OK fall through without any
        // effect.
        if (resultCode != Activity.RESULT_CANCELED)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                switch (requestCode) {
                    case BACKGROUND:
                        ExecutorManager.mExecutor.execute(new PrepareBackgroundRunnable(this, intent));
                        break;
                    case Crop.REQUEST_CROP:
                        updateThreadBackground();
                        break;
                    default:
                        MessageManager.sInstance.processMmsAttachmentSelection(mActivity, mThread.id, requestCode, intent);
                        break;
                }
            }
        }
    }

    /**
     * Caches the host before onCreate, which needs it for ChipsManager and the contact adapters.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = (Messager) activity;
        mActivity.mThreadBackOverride = this;
    }

    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            // The attach animation runs first; the content-type popup opens only if this app is
            // the default messaging app.
            case R.id.attachMms:
                AnimationUtils.attachMms(mAttachMms, null);
                DefaultMessagingAppStatusManager.sInstance.isDefaultMessagingApp(new DefaultMessagingAppStatusManager.DefaultAppListener() {
                    public void onDefaultApp() {
                        mAttachMms.setImageResource(R.drawable.ic_attach_dark);
                        PopupFragment.newInstance(PopupFragment.PopupFragmentType.CONTENT_TYPES).show(mActivity);
                    }
                }, true);
                break;
            // The attachment is dropped only after the preview has faded out, and the attach icon
            // goes back to its disabled look.
            case R.id.mmsUnAttach:
                hideMmsPreview(true, new HideMmsPreviewListener()
                {
                    public void onPreviewHidden() {
                        mAttachMms.setImageResource(R.drawable.ic_attach_dark_disabled);
                        MessageManager.sInstance.clear();
                    }
                });
                break;
            // Tapping the preview opens the attachment in a viewer app, except for contact cards.
            case R.id.mmsAttachmentPreview:
                if (!ContentType.isVCard(MessageManager.sInstance.mMimeType))
                {
                    ResourceUtils.viewUri(mActivity, MessageManager.sInstance.rawUri, MessageManager.sInstance.mMimeType);
                }
                break;
            case R.id.mmsRotate:
                MessageManager.sInstance.rotateAttachment(mActivity, mThread.id);
                break;
            case R.id.threadSendMessage:

                // The long-press hint is shown on send taps while its shown flag is false; the
                // send continues either way.
                if (!Preferences.sInstance.getLongPressToScheduleDialogShown()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                    builder.setTitle(R.string.dialog_attention_title);
                    builder.setMessage(R.string.dialog_long_press_to_schedule_message);
                    builder.setPositiveButton(android.R.string.ok, null);
                    DialogUtils.createShow(builder);
                }

                AnimationUtils.sendButtonAnimation(mSend, null);
                // The rest of the send runs in SendMessageDefaultAppListener once the default-app
                // status is known.
                DefaultMessagingAppStatusManager.sInstance.isDefaultMessagingApp(new SendMessageDefaultAppListener(this), true);
                break;
            // Both popups wait 250 ms after closing the keyboard and are stored on the activity as
            // its messageContextPopup.
            case R.id.selectGroups:
                mActivity.closeKeyboard();
                mHandler.postDelayed(new Runnable()
                {
                    public void run() {
                        mActivity.messageContextPopup = mActivity.initPopupWindow(mContactGroupsAdapter);
                        mActivity.messageContextPopup.setAdapter(mContactGroupsAdapter);
                        mActivity.messageContextPopup.show();
                    }
                }, 250);
                break;
            case R.id.selectFavorites:
                mActivity.closeKeyboard();
                mHandler.postDelayed(new Runnable()
                {
                    public void run() {
                        mActivity.messageContextPopup = mActivity.initPopupWindow(mContactFavoritesAdapter);
                        mActivity.messageContextPopup.setAdapter(mContactFavoritesAdapter);
                        mActivity.messageContextPopup.show();
                    }
                }, 250);
                break;
            // A tap on the panel's container, outside its list, fades the group contacts panel
            // away.
            case R.id.groupContactsContainer:
                AnimationUtils.fadeOut(mGroupContactsContainer, new AnimationUtils.FadeOutListener()
                {
                    public void onFaded() {
                        mGroupContactsContainer.setVisibility(View.GONE);
                    }
                });
                break;
        }
    }

    /**
     * Instances are not retained across recreation; state comes back through onSaveInstanceState
     * instead.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setRetainInstance(false);
        super.setHasOptionsMenu(true);

        mChipsManager = new ChipsManager(mActivity);
        mContactGroupsAdapter = new GroupsAdapterWithCallbacks(mActivity, this);
        mContactFavoritesAdapter = new FavoritesAdapterWithCallbacks(mActivity, this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.menu_thread, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        final View view = inflater.inflate(R.layout.fragment_thread, container, false);
        // Views must be injected before anything below touches them.
        ButterKnife.inject(this, view);

        // In QuickReply the keyboard is closed two seconds after the view is created.
        if (mActivity instanceof QuickReply) mHandler.postDelayed(new Runnable() {
            public void run() {
                mActivity.closeKeyboard();
            }
        }, 2000);

        mEditor.setInputType(Preferences.sInstance.getKeyboardType());
        mEditor.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // keyboard sent
                if (actionId == EditorInfo.IME_ACTION_SEND && mSend != null) {
                    mSend.performClick();
                    return true;
                }
                return false;
            }
        });

        mGroupContactsContainer.setOnClickListener(this);
        // The activity's group and favorites buttons report to this fragment, handled by the
        // selectGroups and selectFavorites cases of onClick.
        mActivity.mSelectGroups.setOnClickListener(this);
        mActivity.mSelectFavorites.setOnClickListener(this);

        mPaddingAnimator = new PaddingAnimator(mList, PaddingAnimator.Type.BOTTOM);
        // Order matters: the color and thread restores post work for later,
        // handleRestoredThreadState sets mThread, and setupAdapter comes last so its initAdapter
        // sees the restored thread.
        restoreContactColor();
        restoreMmsAttachmentPreview();
        handleRestoredThreadState(savedInstanceState);
        setupMessageEditor();
        setupAdapter(savedInstanceState);

        return view;
    }

    /**
     * Last step of scheduling: the hour and minute come from the arguments set in onTimeSet. An
     * existing thread joins its numbers with commas, for example two numbers give "n1,n2"; a new
     * thread gets the same string from its chips asynchronously.
     */
    @Override
    public void onDateSet(DatePickerDialog dialog, final int year, final int monthOfYear, final int dayOfMonth) {
        Log.d(ThreadFragment.class.getSimpleName(), "Day Value: " + dayOfMonth);
        final int hourOfDay = dialog.getArguments().getInt("hour");
        final int minute = dialog.getArguments().getInt("minute");

        switch (mThread.type)
        {
            case EXISTING_THREAD:
                scheduleMessage(hourOfDay, minute, year, monthOfYear, dayOfMonth, TextUtils.join(",", mThread.getTelephones()));
                break;
            default:
                mChipsManager.getCommaSeparatedTelephonesString(new ScheduleMessageTelephonesListener(this, hourOfDay, minute, year, monthOfYear, dayOfMonth));
        }
    }

    /**
     * Nulls the injected views, which the null checks in posted runnables rely on.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ButterKnife.reset(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mActivity.mThreadBackOverride = null;
    }

    /**
     * Acts only when the thread page is showing or the back came from a forced swipe. It cancels
     * the pending chips, marks or saves the thread by type, drops mThread and clears the editor
     * after the animation delay.
     */
    public void onEvent(OnBackPressed out)
    {
        if (!mActivity.isConversationsShowing() || out.mSwipeForce)
        {
            mHandler.removeCallbacks(mShowChips);
            mActivity.closeKeyboard();
            // Stops the scroll helper from reacting while the thread is being left;
            // processIncomingThreadRequest turns it back on.
            mHideHelperScrollListener.skipStateChangeRequests = true;

            switch (mThread.type)
            {
                case EXISTING_THREAD:
                    markThreadRead();
                    hideMmsPeople(false);
                    mAdapter.clearMultiSelect(false);
                    mActivity.invalidateOptionsMenu();
                    NotificationManager.sInstance.clearRegularNotification(mThread.id);
                    saveDraft(mActivity, mThread, mEditor, mChipsManager, mMmsImagePreviewContainer);
                    break;
                case SEND_TO_WITH_URI:
                case SEND_TO_WITH_TEXT:
                case TEMP_THREAD:
                case SENDTO:
                    boolean result = saveDraft(mActivity, mThread, mEditor, mChipsManager, mMmsImagePreviewContainer);
                    // With no draft saved, the chips are hidden, and a thread that already has an
                    // id is switched to EXISTING_THREAD before the reference is dropped.
                    if (!result) {
                        mChipsManager.hideChips();
                        if (mThread.id != -1) mThread.type = MessageThread.Type.EXISTING_THREAD;
                    }
                    break;
            }

            // From here isValidThread is false, so later events about the old thread, such as
            // ThreadUpdate or ShowMmsPreview, are ignored or dropped.
            mThread = new MessageThread();
            // The delay lets the thread slide away before the editor empties; a new thread request
            // cancels it so its text is not wiped.
            mHandler.postDelayed(mClearMessage, Preferences.sInstance.getAnimationDelay().milliseconds());
        }
    }

    public void onEvent(UpdateBackground updateBackground) {
        updateThreadBackground();
    }

    public void onEvent(DeleteAllSelectedMessages out)
    {
        DeleteUtils.deleteAllSelectedMessages(mActivity, this, out.selectedMessages, out.threadId);
    }

    public void onEvent(DeleteAllUnlockedMessages out)
    {
        DeleteUtils.deleteAllUnlockedMessages(mActivity, this, out.threadId);
    }

    /**
     * Thread requests are sticky, so one posted while paused is delivered when onResume registers;
     * removing it stops a second delivery on the next resume.
     */
    public void onEvent(MessageThread thread) {
        EventBus.getDefault().removeStickyEvent(thread); processIncomingThreadRequest(thread);
    }

    public void onEvent(ResetMmsAttachmentSwitcher out)
    {
        EventBus.getDefault().removeStickyEvent(out);
        // Both switchers go back to their idle children; posted because the event may arrive off
        // the main thread.
        mHandler.post(new Runnable()
        {
            public void run() {
                mAttachSwitcher.setDisplayedChild(READY_TO_ATTACH);
                mSendSwitcher.setDisplayedChild(READY_TO_SEND);
            }
        });
    }

    public void onEvent(SendConfirm confirm) {
        processPostSendPressConfirm(confirm.mPayload);
    }

    public void onEvent(ShowMmsAttachmentSwitcherAsLoading out)
    {
        EventBus.getDefault().removeStickyEvent(out);
        mHandler.post(new Runnable()
        {
            public void run() {
                mAttachSwitcher.setDisplayedChild(ATTACHING);
                mAttachMms.setImageResource(R.drawable.ic_attach_dark);
            }
        });
    }

    public void onEvent(ShowMmsPreview out)
    {
        EventBus.getDefault().removeStickyEvent(out);
        // Because && binds tighter than ||, the preview shows when override is set, or when the
        // thread page is showing and the ids match. For example, an attachment for thread 12 that
        // finishes after the user went to thread 15 is cleared.
        if (out.override || !mActivity.isConversationsShowing() && mThread.id == out.threadId)
        {
            mHandler.post(new Runnable()
            {
                public void run() {
                    mAttachSwitcher.setDisplayedChild(READY_TO_ATTACH);
                    mAttachMms.setImageResource(R.drawable.ic_attach_dark);

                    restoreMmsAttachmentPreview();
                }
            });
        }
        else
        {
            MessageManager.sInstance.clear();

        }
    }

    /**
     * Only the thread on screen reloads; updates for other threads are ignored.
     */
    public void onEvent(ThreadUpdate out)
    {
        if (isValidThread() && out.threadId == mThread.id) {
            mHandler.post(new Runnable()
            {
                public void run() {
                    reloadAdapter();
                }
            });
        }
    }

    public void onEvent(PermissionsChanged changed)
    {
        // Each task checks whether the permission change concerns it and only then runs its
        // action: the background gallery, the camera shot or saving the MMS.
        GalleryTask.isRelevant(mActivity, ThreadFragment.class, changed, new GalleryTask.GalleryTaskRunnable()
        {
            public void run() {
                showGallery();
            }
        });

        CameraTask.isRelevant(mActivity, changed, new CameraTask.CameraTaskRunnable()
        {
            public void run() {
                requestCameraShot();
            }
        });

        SaveMmsTask.isRelevant(mActivity, changed, new SaveMmsTask.SaveMmsTaskRunnable()
        {
            public void run() {
                MessageManager.sInstance.saveMms(mActivity, mThread);
            }
        });
    }

    /**
     * A height of 0 or an unchanged height does nothing. For example, when the editor grows from
     * 120 to 180 px while the list padding is 120, the padding is animated to 180; the two
     * runnables nudge the list by 10 px and back.
     */
    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
    {
        // Animate the list's bottom padding to follow a new editor height
        final int height = bottom - top;
        if (height != 0 && height != oldBottom - oldTop)
        {
            final int paddingBottom = mList.getPaddingBottom();
            if (paddingBottom != height)
            {
                mPaddingAnimator.animate(paddingBottom, height, 300, 300, new SmoothInterpolator(300),
                        new Runnable() {
                            public void run() {
                                if (mList != null) mList.scrollBy(0, 10);
                            }
                        },
                        new Runnable()
                        {
                            public void run() {
                                if (mList != null) mList.scrollBy(0, -10);
                            }
                        });
            }
        }
    }

    /**
     * An empty editor with no attachment only shows a hint. Otherwise the schedule chain starts:
     * the time picker, then onTimeSet opens the date picker, then onDateSet calls scheduleMessage.
     * Both branches return true, so a long press never also counts as a click.
     */
    @Override
    public boolean onLongClick(View v)
    {
        boolean result;
        if (mEditor.getText().length() == 0 && !MessageManager.sInstance.hasNonTextAttachment()) {
            EventBus.getDefault().post(new LocalNotification(mActivity.getString(R.string.enter_message_to_schedule)));
            result = true;
        }
        else
        {
            AnalyticsManager.sInstance.sendEvent(ThreadFragment.class.getSimpleName(), "onLongClick", "schedule_message");
            final Calendar now = Calendar.getInstance();
            final TimePickerDialog timePicker = TimePickerDialog.newInstance(this, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), false);
            timePicker.show(mActivity.getFragmentManager(), TimePickerDialog.class.getName());
            mHandler.post(new TimePickerDoneButtonRunnable(this, timePicker));
            mHandler.post(new Runnable()
            {
                public void run() {
                    mActivity.closeKeyboard();
                }
            });
            result = true;
        }
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = true;

        switch (item.getItemId())
        {
            case R.id.thread_menu_color:
                AnalyticsManager.sInstance.sendEvent(ThreadFragment.class.getSimpleName(), "onOptionsItemSelected", "color");
                int threadColor = Preferences.sInstance.getContactColor(mThread.id, false);
                ColorPicker.newInstance(threadColor, mThread.id, ColorPicker.Type.THREAD_COLOR).show(mActivity);
                break;
            case R.id.thread_menu_background_color:
                // The background color picker is opened with -1 as its starting color.
                ColorPicker.newInstance(-1, mThread.id, ColorPicker.Type.BACKGROUND_COLOR).show(mActivity);
                break;
            case R.id.thread_menu_remove_background:
                // The thread's background file is kept in the app files directory under a name
                // ending in the thread id; once it is deleted, updateThreadBackground falls back
                // to the default.
                File file = new File(mActivity.getFilesDir(), "backround" + mThread.id);
                file.delete(); updateThreadBackground();
                break;
            case R.id.thread_menu_delete:
                AnalyticsManager.sInstance.sendEvent(ThreadFragment.class.getSimpleName(), "onOptionsItemSelected", "delete_thread");
                ConfirmFragment.newInstance(ConfirmFragment.ConfirmFragmentType.DELETE_THREAD, mThread.id, 0).show(mActivity);
                break;
            case R.id.thread_menu_people:
                AnalyticsManager.sInstance.sendEvent(ThreadFragment.class.getSimpleName(), "onOptionsItemSelected", "people");
                mGroupContactsContainer.setVisibility(View.VISIBLE);
                AnimationUtils.fadeIn(mGroupContactsContainer, null);
                mActivity.invalidateOptionsMenu();
                break;
            case R.id.thread_menu_multi_select:
                AnalyticsManager.sInstance.sendEvent(ThreadFragment.class.getSimpleName(), "onOptionsItemSelected", "multi_select");

                // Turning multi-select on also freezes the scroll helper in the state matching
                // whether the thread is showing, so bars stay put while selecting.
                if (!mAdapter.mMultiSelectEnabled) {
                    EventBus.getDefault().post(new LocalNotification(mActivity.getString(R.string.multi_select_enabled)));
                    mAdapter.mMultiSelectEnabled = true;
                    mActivity.invalidateOptionsMenu();
                    mHideHelperScrollListener.setDefault(mActivity.isThreadShowing());
                    mHideHelperScrollListener.skipStateChangeRequests = true;
                }
                else
                {
                    mAdapter.clearMultiSelect(true);
                }
                break;
            case R.id.multi_select_ok:
                // Confirmation is only offered with at least one selected message; the
                // ConfirmFragment receives the thread id, the URIs and the count.
                if (mAdapter.mMultiSelectedMessageUris.size() == 0)
                {
                    EventBus.getDefault().post(new LocalNotification(mActivity.getString(R.string.no_messages_selected)));
                }
                else
                {
                    AnalyticsManager.sInstance.sendEvent(ThreadFragment.class.getSimpleName(), "onOptionsItemSelected", "multi_select_delete");
                    ConfirmFragment.newInstance(ConfirmFragment.ConfirmFragmentType.MULTI_SELECT_DELETE, mThread.id, mAdapter.getSelectedMessageUris(), mAdapter.mMultiSelectedMessageUris.size()).show(mActivity);
                }
                break;
            case R.id.multi_select_cancel:
                AnalyticsManager.sInstance.sendEvent(ThreadFragment.class.getSimpleName(), "onOptionsItemSelected", "cancel");
                // Cancel closes the group contacts panel first if it is open; multi-select ends
                // only when no panel was closed.
                if (!hideMmsPeople(true))
                {
                    mAdapter.clearMultiSelect(true);
                    mActivity.invalidateOptionsMenu();
                }
                break;
            case R.id.thread_menu_call:
                AnalyticsManager.sInstance.sendEvent(ThreadFragment.class.getSimpleName(), "onOptionsItemSelected", "call");
                ConfirmFragment.newInstance(ConfirmFragment.ConfirmFragmentType.CALL, mThread.getSmsPhoneNumber()).show(mActivity);
                break;
            case R.id.thread_menu_toggle_bubbles:
                AnalyticsManager.sInstance.sendEvent(ThreadFragment.class.getSimpleName(), "onOptionsItemSelected", "bubbles");
                // Each toggle stores the inverse of the thread's current preference; the menu
                // check marks follow from onPrepareOptionsMenu.
                Preferences.sInstance.setBubblesEnabled(mThread.id, !Preferences.sInstance.getBubblesEnabled(mThread.id));
                mAdapter.notifyDataSetChanged();
                break;
            case R.id.thread_menu_toggle_notifications:
                AnalyticsManager.sInstance.sendEvent(ThreadFragment.class.getSimpleName(), "onOptionsItemSelected", "notifications_toggle");
                Preferences.sInstance.setThreadsNotificaitionsEnabled(mThread.id, !Preferences.sInstance.isThreadsNotificationsEnabled(mThread.id));
                mActivity.invalidateOptionsMenu();
                break;
            case R.id.thread_menu_toggle_notification_sound:
                AnalyticsManager.sInstance.sendEvent(ThreadFragment.class.getSimpleName(), "onOptionsItemSelected", "notifications_sound_toggle");
                Preferences.sInstance.setThreadsNotificationSoundEnabled(mThread.id, !Preferences.sInstance.isThreadsNotificationSoundEnabled(mThread.id));
                break;
            case R.id.thread_menu_toggle_notification_vibration:
                AnalyticsManager.sInstance.sendEvent(ThreadFragment.class.getSimpleName(), "onOptionsItemSelected", "notifications_vibration_toggle");
                Preferences.sInstance.setThreadsNotificationVibrationEnabled(mThread.id, !Preferences.sInstance.isThreadsNotificationVibrationEnabled(mThread.id));
                break;
            case R.id.thread_menu_notification_ringtone:
                AnalyticsManager.sInstance.sendEvent(ThreadFragment.class.getSimpleName(), "onOptionsItemSelected", "ringtone");
                // The picker starts on the thread's stored ringtone with the system default
                // notification sound offered and silent hidden; its result returns as
                // RINGTONE_PICKER.
                Intent ringtoneIntent =  new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                ringtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(Preferences.sInstance.getThreadsRingtonUri(mThread.id)));
                ringtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, Settings.System.DEFAULT_NOTIFICATION_URI);
                ringtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
                ringtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
                ringtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
                startActivityForResult(ringtoneIntent, RINGTONE_PICKER);
                break;
            case R.id.thread_menu_notification_led:
                AnalyticsManager.sInstance.sendEvent(ThreadFragment.class.getSimpleName(), "onOptionsItemSelected", "led_color");
                ColorPicker.newInstance(Preferences.sInstance.getThreadsLedColor(mThread.id), mThread.id).show(mActivity);
                break;
            case R.id.thread_menu_notification_vibration_pattern:
                AnalyticsManager.sInstance.sendEvent(ThreadFragment.class.getSimpleName(), "onOptionsItemSelected", "vibration_pattern");

                ArrayAdapter vibrateAdapter = ArrayAdapterBuilder.createFromResource(mActivity, R.array.vibrationPatterns, R.layout.spinner_item_login);
                mActivity.messageContextPopup = mActivity.initPopupWindow(vibrateAdapter);
                mActivity.messageContextPopup.setAdapter(vibrateAdapter);
                mActivity.messageContextPopup.setOnItemClickListener(new AdapterView.OnItemClickListener()
                {
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                    {
                        // The clicked row's position is stored as the thread's vibration pattern
                        // index, and the popup is dismissed and released.
                        Preferences.sInstance.setThreadsVibratePattern(mThread.id, position);
                        mActivity.messageContextPopup.dismiss();
                        mActivity.messageContextPopup = null;
                    }
                });
                mActivity.messageContextPopup.show();
                break;
            case R.id.thread_menu_blacklist:
                AnalyticsManager.sInstance.sendEvent(ThreadFragment.class.getSimpleName(), "onOptionsItemSelected", "blacklist");
                // Every telephone number of the thread is added, so a group thread blacklists all
                // of its members.
                for (String telephone : mThread.getTelephones()) BlacklistUtils.addToBlacklist(telephone);
                break;
            case R.id.thread_menu_signature:
                AnalyticsManager.sInstance.sendEvent(ThreadFragment.class.getSimpleName(), "onOptionsItemSelected", "signature");
                SignatureFragment.newInstance(mThread.id).show(mActivity);
                break;
            case R.id.thread_menu_gallery:
                // Without read access the request is queued as a GalleryTask, and
                // onEvent(PermissionsChanged) opens the gallery once access is granted.
                if (PermissionsManager.sInstance.hasExternalStorageRead(mActivity)) {
                    showGallery();
                }
                else
                {
                    PermissionsManager.sInstance.requestExternalStorageRead(mActivity, new GalleryTask(ThreadFragment.class));
                }
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Mirrors onResume, so preference and bus events reach the fragment only while it is
        // resumed.
        Preferences.sInstance.prefs.unregisterOnSharedPreferenceChangeListener(this);
        EventBus.getDefault().unregister(this);
        markThreadRead();
        NotificationManager.sInstance.clearRegularNotification(mThread.id);

        // QuickReply saves its draft when really leaving; during a configuration change the state
        // goes through onSaveInstanceState instead.
        if (mActivity instanceof QuickReply && !mActivity.isChangingConfigurations())
        {
            saveDraft(mActivity, mThread, mEditor, mChipsManager, mMmsImagePreviewContainer);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        super.onPrepareOptionsMenu(menu);
        // Runs after every invalidateOptionsMenu. A missing item or adapter throws, the trace is
        // printed, and items already updated keep their new values.
        try
        {
            menu.findItem(R.id.multi_select_ok).setVisible(mAdapter.mMultiSelectEnabled);
            // Cancel also appears while the group contacts panel is visible, matching the cancel
            // handling in onOptionsItemSelected.
            menu.findItem(R.id.multi_select_cancel).setVisible(mAdapter.mMultiSelectEnabled || (mGroupContactsContainer != null && mGroupContactsContainer.getVisibility() == View.VISIBLE));
            menu.findItem(R.id.thread_menu_call).setVisible(!mThread.isGroup() && !mAdapter.mMultiSelectEnabled);

            menu.findItem(R.id.thread_menu_toggle_notifications).setChecked(Preferences.sInstance.isThreadsNotificationsEnabled(mThread.id));
            // Sound, vibration, ringtone, LED and vibration pattern are enabled only while the
            // thread's notifications are on.
            menu.findItem(R.id.thread_menu_toggle_notification_sound).setEnabled(Preferences.sInstance.isThreadsNotificationsEnabled(mThread.id));
            menu.findItem(R.id.thread_menu_toggle_notification_vibration).setEnabled(Preferences.sInstance.isThreadsNotificationsEnabled(mThread.id));
            menu.findItem(R.id.thread_menu_notification_ringtone).setEnabled(Preferences.sInstance.isThreadsNotificationsEnabled(mThread.id));
            menu.findItem(R.id.thread_menu_notification_led).setEnabled(Preferences.sInstance.isThreadsNotificationsEnabled(mThread.id));
            menu.findItem(R.id.thread_menu_notification_vibration_pattern).setEnabled(Preferences.sInstance.isThreadsNotificationsEnabled(mThread.id));

            menu.findItem(R.id.thread_menu_toggle_notification_sound).setChecked(Preferences.sInstance.isThreadsNotificationSoundEnabled(mThread.id));
            menu.findItem(R.id.thread_menu_toggle_notification_vibration).setChecked(Preferences.sInstance.isThreadsNotificationVibrationEnabled(mThread.id));

            menu.findItem(R.id.thread_menu_toggle_bubbles).setChecked(Preferences.sInstance.getBubblesEnabled(mThread.id));

            menu.findItem(R.id.thread_menu_multi_select).setVisible(!mAdapter.mMultiSelectEnabled);
            menu.findItem(R.id.thread_menu_color).setVisible(!mAdapter.mMultiSelectEnabled);
            menu.findItem(R.id.thread_menu_toggle_bubbles).setVisible(!mAdapter.mMultiSelectEnabled);
            menu.findItem(R.id.thread_menu_toggle_notifications).setVisible(!mAdapter.mMultiSelectEnabled);
            menu.findItem(R.id.thread_menu_toggle_notification_sound).setVisible(!mAdapter.mMultiSelectEnabled);
            menu.findItem(R.id.thread_menu_toggle_notification_vibration).setVisible(!mAdapter.mMultiSelectEnabled);
            menu.findItem(R.id.thread_menu_notification_ringtone).setVisible(!mAdapter.mMultiSelectEnabled);
            menu.findItem(R.id.thread_menu_notification_led).setVisible(!mAdapter.mMultiSelectEnabled);
            menu.findItem(R.id.thread_menu_notification_vibration_pattern).setVisible(!mAdapter.mMultiSelectEnabled);
            menu.findItem(R.id.thread_menu_signature).setVisible(!mAdapter.mMultiSelectEnabled);
            menu.findItem(R.id.thread_menu_blacklist).setVisible(!mAdapter.mMultiSelectEnabled);
            menu.findItem(R.id.thread_menu_delete).setVisible(!mAdapter.mMultiSelectEnabled);
            menu.findItem(R.id.thread_menu_more).setVisible(!mAdapter.mMultiSelectEnabled);
            menu.findItem(R.id.thread_menu_people).setVisible(!mAdapter.mMultiSelectEnabled);
        }
        catch (NullPointerException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The messages are reloaded on every resume so changes made while paused show up.
        reloadAdapter();

        Preferences.sInstance.prefs.registerOnSharedPreferenceChangeListener(this);
        // Sticky registration delivers thread requests and attachment events that were posted
        // while the fragment was paused.
        EventBus.getDefault().registerSticky(this);
        handleToolbar();

        if (isValidThread() && threadOpen())
        {
            // A draft is restored on resume only if one is stored for this thread.
            if (DraftsManager.sInstance.draftExists(mThread.id)) {
                restoreDraft();
            }
            mActivity.closeKeyboard();
            mActivity.setTitleText(mThread.name, false);
        }

        reattachDateTimeDialogs();
        updateThreadBackground();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putParcelable(SAVED_THREAD, mThread);
        // Saved under a literal key; setupAdapter hands the whole saved Bundle to the scroll
        // helper's restore.
        outState.putBoolean("SAVED_SCROLL_HELPER", mHideHelperScrollListener.save());
        outState.putBundle(SAVED_ADAPTER_STATE, mAdapter.save());
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key)
    {
        // Only this thread's color key matters; for thread 42 that key is "THREAD_COLOR42". A
        // default color resets the overlays, any other color retints them.
        if (mThread != null && key.equals("THREAD_COLOR" + mThread.id)) {
            if (Preferences.sInstance.isContactColorDefault(mThread.id)) mActivity.setAppOverlaysToDefault();
            else updateOverlays();

            ConversationsCache.sInstance.updateCachedConversationImage(mActivity, mThread);
            // The cached image is updated and the thread's copy cleared, so the lookup below
            // fetches it again and the adapter repaints with the new color.
            mThread.conversationImage = null;
            ConversationsCache.sInstance.getContactImageForThread(mActivity, mThread, new ConversationsCache.BitmapCallback()
            {
                public void bitmapLoaded(Bitmap contactImage) {
                    mAdapter.updateContactColor();
                    mAdapter.notifyDataSetChanged();
                }
            });
        }
        else if (key.equals("KEYBOARD_TYPE")) {
            // The keyboard type is reapplied when its preference changes.
            mEditor.setInputType(Preferences.sInstance.getKeyboardType());
        }
    }

    @Override
    public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute) {
        // The date picker opens on today's date; the chosen time travels in its arguments so
        // onDateSet can read it, also after recreation.
        final Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());

        final Bundle args = new Bundle();
        args.putInt("hour", hourOfDay);
        args.putInt("minute", minute);

        DatePickerDialog datePicker = DatePickerDialog.newInstance(this, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        datePicker.setArguments(args); datePicker.show(mActivity.getFragmentManager(), DatePickerDialog.class.getName());
    }

    /**
     * Opens an openable-image picker under BACKGROUND, so the picked image becomes the thread
     * background, not an attachment.
     */
    final void showGallery()
    {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        startActivityForResult(intent, BACKGROUND);
    }

    private void showMmsAudioPreview()
    {
        mMmsImagePreviewContainer.setVisibility(View.VISIBLE);
        mMmsImagePreview.setImageResource(R.drawable.audio);
        AnimationUtils.fadeIn(mMmsImagePreviewContainer, null);
    }

    private void showMmsContactPreview()
    {
        mMmsImagePreviewContainer.setVisibility(View.VISIBLE);
        mMmsImagePreview.setImageResource(R.drawable.ic_contact);
        AnimationUtils.fadeIn(mMmsImagePreviewContainer, null);
    }

    private void showMmsImagePreview()
    {
        mMmsImagePreviewContainer.setVisibility(View.VISIBLE);
        final byte[] bytes = MessageManager.sInstance.mBytes;
        // The bytes are decoded into a still image; a GIF then also gets its animation from
        // rawUri.
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        mMmsImagePreview.setImageBitmap(bitmap);
        if (ContentType.IMAGE_GIF.equals(MessageManager.sInstance.mMimeType)) ((MaterialImageView) mMmsImagePreview).setGif(MessageManager.sInstance.rawUri, 0);
        AnimationUtils.fadeIn(mMmsImagePreviewContainer, null);
    }

    private void showMmsVideoPreview()
    {
        mMmsImagePreviewContainer.setVisibility(View.VISIBLE);
        mMmsImagePreview.setImageResource(R.drawable.video);
        AnimationUtils.fadeIn(mMmsImagePreviewContainer, null);
    }

    /**
     * Page 1 of the main view pager is the thread page.
     */
    final boolean threadOpen() {
       return mActivity.mMainViewPager.getCurrentItem() == 1;
    }

    final void updateOverlays() {
        mActivity.setAppOverlaysToThreadColor(Preferences.sInstance.getContactColor(mThread.id, false));
    }

    /**
     * The picture is decoded off the main thread. A missing or unreadable file gives the default
     * background.
     */
    final void updateThreadBackground()
    {
        // A thread without a stored id always gets the default background.
        if (!isValidThread()) setDefaultBackground();
        else ExecutorManager.mExecutor.execute(new LoadBackgroundRunnable(this));
    }

    public void reloadAdapter()
    {
        if (!isDetached()) {
            if (isValidThread())
            {
                try
                {
                    final Bundle args = new Bundle();
                    args.putLong("THREAD_ID", mThread.id);
                    // restartLoader throws away the old loader and reloads with the current id,
                    // unlike initLoader; an IllegalStateException is printed and the reload
                    // skipped.
                    getLoaderManager().restartLoader(0, args, mAdapter);
                } catch (IllegalStateException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    public void restoreMmsAttachmentPreview()
    {
        // The two checks are independent: an attachment still loading shows the busy switcher even
        // when no preview is ready yet.
        if (MessageManager.sInstance.hasNonTextAttachment()) {
            showMmsPreview();
        }
        if (MessageManager.sInstance.mIsAttaching) {
            mAttachSwitcher.setDisplayedChild(ATTACHING);
        }
    }

    /**
     * Kept as a field so processIncomingThreadRequest can cancel the delayed clear posted by the
     * back handler.
     */
    private Runnable mClearMessage = new Runnable() {
        public void run() {
            clearMessage();
        }
    };

    /**
     * Kept as a field so a back event can cancel chips that a thread start scheduled.
     */
    private Runnable mShowChips = new Runnable() {
        public void run() {
            mChipsManager.shownWithAnimation();
        }
    };

    @Override
    public boolean shouldOverrideBack() {
        // && binds tighter than ||: true in multi-select, or for a new thread with text or
        // attachment bytes and no chips. For example, a new thread with "hi" and no chips is true,
        // which shows the discard dialog; with one chip it is false and the back handler saves a
        // draft instead.
        return mAdapter.mMultiSelectEnabled || mThread.type != MessageThread.Type.EXISTING_THREAD && (MessageManager.sInstance.mBytes.length != 0 || mEditor.length() != 0) && mChipsManager.currentChipCount() == 0;
    }

    /**
     * The previous GIF is cleared first; rotation is offered only for non-GIF images. A MIME type
     * that matches none of the four kinds leaves the preview as it was.
     */
    public void showMmsPreview() {
        final String mimeType = MessageManager.sInstance.mMimeType;
        Log.d(ThreadFragment.class.getSimpleName(), "Show mms post runnable");
        ((MaterialImageView) mMmsImagePreview).clearGif();
        mRotateAttachment.setVisibility(ContentType.isImageType(mimeType) && !mimeType.equals("image/gif") ? View.VISIBLE : View.GONE);
        if (ContentType.isImageType(mimeType)) {
            showMmsImagePreview();
        }
        else if (ContentType.isVideoType(mimeType)) {
            showMmsVideoPreview();
        }
        else if (ContentType.isAudioType(mimeType)) {
            showMmsAudioPreview();
        }
        else if (ContentType.isVCard(mimeType)) {
            showMmsContactPreview();
        } Log.d(MessageManager.class.getSimpleName(), mimeType);
    }

    /**
     * The closure is called once in every case where the container exists: at once if it is
     * already GONE or animate is false, after the fade otherwise. If the views have been reset the
     * closure is not called.
     */
    public void hideMmsPreview(boolean animate, final HideMmsPreviewListener closure)
    {
        if (mMmsImagePreviewContainer != null)
        {
            if (mMmsImagePreviewContainer.getVisibility() == View.GONE)
            {
                if (closure != null) closure.onPreviewHidden();
            }
            else
            {
                if (animate) AnimationUtils.fadeOut(mMmsImagePreviewContainer, new AnimationUtils.FadeOutListener()
                {
                    public void onFaded() {
                        mMmsImagePreviewContainer.setVisibility(View.GONE);
                        if (closure != null) closure.onPreviewHidden();
                    }
                });
                else
                {
                    mMmsImagePreviewContainer.setVisibility(View.GONE);
                    if (closure != null) closure.onPreviewHidden();
                }
            }
        }
    }
}
