/*
 * Builds a yes/no AlertDialog whose title and message depend on the ConfirmFragmentType stored in
 * the arguments. Each newInstance overload fills the arguments its type needs. Numbers, strings
 * and the thread-id list go in the bundle, while the message payload and the selected message list
 * are kept in fields. "Yes" calls confirmed, which turns the type into a SendConfirm or delete
 * event on EventBus, or starts a call or the colour randomizing directly. "No" only closes the
 * dialog.
 */
package com.project.materialmessaging.fragments;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.project.materialmessaging.Messager;
import com.project.materialmessaging.R;
import com.project.materialmessaging.classes.LocalNotification;
import com.project.materialmessaging.fragments.classes.DeleteAllSelectedConversations;
import com.project.materialmessaging.fragments.classes.DeleteAllSelectedMessages;
import com.project.materialmessaging.fragments.classes.DeleteAllUnlockedMessages;
import com.project.materialmessaging.fragments.classes.MessagePayload;
import com.project.materialmessaging.fragments.classes.SendConfirm;
import com.project.materialmessaging.utils.ResourceUtils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

/**
 * Asks before an action that cannot be taken back (sending, deleting, calling, recolouring all
 * conversations). On "yes" it posts the event that the screen owning the action handles, or runs
 * the action itself.
 */
public class ConfirmFragment extends DialogFragment {

    /**
     * The type decides the title, the message and the action taken on "yes". Each value is paired
     * with the newInstance overload that fills the arguments it reads.
     */
    public enum ConfirmFragmentType {
        SEND_CONFIRM,
        DELETE_THREAD,
        MULTI_SELECT_DELETE,
        CALL,
        MULTI_SELECT_DELETE_CONVERSATIONS,
        RANDOMIZE
    }

    private static final String TAG = ConfirmFragment.class.getSimpleName();
    /**
     * TEXT holds the header for SEND_CONFIRM and the number for CALL. COUNT is the item count used
     * in the delete questions.
     */
    private static final String TYPE = "TYPE";
    private static final String TEXT = "TEXT";
    private static final String THREAD_ID = "THREAD_ID";
    private static final String COUNT = "COUNT";
    private static final String IDS = "IDS";

    /**
     * Held by the instance only: a payload or selection is not worth restoring after the process
     * is gone, and the dialog then closes without acting.
     */
    MessagePayload mPayload;
    ArrayList mSelectedMessages;

    /**
     * All overloads pass through here. It adds the type to the caller's bundle before attaching
     * it, so every instance has TYPE set.
     */
    private static ConfirmFragment create(ConfirmFragmentType type, Bundle args) {
        ConfirmFragment fragment = new ConfirmFragment();
        args.putSerializable(TYPE, type);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * RANDOMIZE: new random colours for every conversation.
     */
    public static ConfirmFragment newInstance(ConfirmFragmentType type) {
        return create(type, new Bundle());
    }

    /**
     * SEND_CONFIRM: header text and the message waiting to be sent.
     */
    public static ConfirmFragment newInstance(ConfirmFragmentType type, String header, MessagePayload payload) {
        Bundle args = new Bundle();
        args.putString(TEXT, header);
        ConfirmFragment fragment = create(type, args);
        fragment.mPayload = payload;
        return fragment;
    }

    /**
     * DELETE_THREAD: every unlocked message of the thread.
     */
    public static ConfirmFragment newInstance(ConfirmFragmentType type, int threadId, int count) {
        Bundle args = new Bundle();
        args.putInt(THREAD_ID, threadId);
        args.putInt(COUNT, count);
        return create(type, args);
    }

    /**
     * MULTI_SELECT_DELETE: the selected messages (their URIs) of a thread.
     */
    public static ConfirmFragment newInstance(ConfirmFragmentType type, int threadId, ArrayList selectedMessages, int count) {
        Bundle args = new Bundle();
        args.putInt(THREAD_ID, threadId);
        args.putInt(COUNT, count);
        ConfirmFragment fragment = create(type, args);
        fragment.mSelectedMessages = selectedMessages;
        return fragment;
    }

    /**
     * CALL: the number to call.
     */
    public static ConfirmFragment newInstance(ConfirmFragmentType type, String number) {
        Bundle args = new Bundle();
        args.putString(TEXT, number);
        return create(type, args);
    }

    /**
     * MULTI_SELECT_DELETE_CONVERSATIONS: the selected thread ids.
     */
    public static ConfirmFragment newInstance(ConfirmFragmentType type, ArrayList<Integer> threadIds, int count) {
        Bundle args = new Bundle();
        // Thread ids fit the bundle as an Integer list, so unlike the message selection they
        // survive re-creation.
        args.putIntegerArrayList(IDS, threadIds);
        args.putInt(COUNT, count);
        return create(type, args);
    }

    public void show(Messager activity) {
        show(activity.getSupportFragmentManager(), TAG);
    }

    /**
     * Read from the arguments on each call rather than cached in a field.
     */
    ConfirmFragmentType type() {
        return (ConfirmFragmentType) getArguments().getSerializable(TYPE);
    }

    /**
     * The question asked for this type, e.g. "Delete 3 conversations?".
     */
    String message() {
        // count is 0 when the type's overload did not set it.
        Bundle args = getArguments();
        int count = args.getInt(COUNT);
        switch (type()) {
            case SEND_CONFIRM:
                // A payload without text, such as an attachment only, or a payload lost on
                // re-creation gets a generic question instead of an empty message.
                return mPayload == null || TextUtils.isEmpty(mPayload.mMessage)
                        ? getString(R.string.confirm_send_attachment) : mPayload.mMessage;
            case DELETE_THREAD:
                return getString(R.string.confirm_delete_thread);
            case MULTI_SELECT_DELETE:
                return getString(R.string.confirm_delete_messages, count);
            case CALL:
                // The number stored under TEXT is formatted into the question, so the user sees
                // which number will be called.
                return getString(R.string.confirm_call, args.getString(TEXT));
            case MULTI_SELECT_DELETE_CONVERSATIONS:
                return getString(R.string.confirm_delete_conversations, count);
            // default shares the RANDOMIZE string, so the switch always returns a message.
            case RANDOMIZE:
            default:
                return getString(R.string.confirm_randomize);
        }
    }

    String title() {
        // Only SEND_CONFIRM uses TEXT as the title. For CALL, TEXT holds the number, which already
        // appears in the message. An empty header falls back to the generic title.
        if (type() == ConfirmFragmentType.SEND_CONFIRM && !TextUtils.isEmpty(getArguments().getString(TEXT))) {
            return getArguments().getString(TEXT);
        }
        return getString(R.string.dialog_attention_title);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(title())
                .setMessage(message())
                .setNegativeButton(android.R.string.no, null)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // AlertDialog runs this listener before it dismisses the dialog, so
                        // confirmed can still use getActivity.
                        confirmed();
                    }
                })
                .create();
    }

    /**
     * Carries out the confirmed action.
     */
    final void confirmed() {
        Bundle args = getArguments();
        Messager activity = (Messager) getActivity();
        switch (type()) {
            // The send and delete cases only post an event; whichever screen subscribes does the
            // work. A payload or selection lost on re-creation posts nothing.
            case SEND_CONFIRM:
                if (mPayload != null) {
                    SendConfirm confirm = new SendConfirm();
                    confirm.mPayload = mPayload;
                    EventBus.getDefault().post(confirm);
                }
                break;
            case DELETE_THREAD:
                DeleteAllUnlockedMessages unlocked = new DeleteAllUnlockedMessages();
                unlocked.threadId = args.getInt(THREAD_ID);
                EventBus.getDefault().post(unlocked);
                break;
            case MULTI_SELECT_DELETE:
                if (mSelectedMessages != null) {
                    DeleteAllSelectedMessages selected = new DeleteAllSelectedMessages();
                    selected.selectedMessages = mSelectedMessages;
                    selected.threadId = args.getInt(THREAD_ID);
                    EventBus.getDefault().post(selected);
                }
                break;
            case CALL:
                // TEXT holds the number in the CALL case.
                call(activity, args.getString(TEXT));
                break;
            case MULTI_SELECT_DELETE_CONVERSATIONS:
                ArrayList<Integer> ids = args.getIntegerArrayList(IDS);
                if (ids != null) {
                    DeleteAllSelectedConversations conversations = new DeleteAllSelectedConversations();
                    conversations.conversations = ids;
                    EventBus.getDefault().post(conversations);
                }
                break;
            // Runs directly, with no event, on the activity.
            case RANDOMIZE:
                ResourceUtils.randomizeConversationColors(activity);
                break;
        }
    }

    /**
     * Calls directly with the phone permission, otherwise opens the dialer with the number.
     */
    static void call(Messager activity, String number) {
        // An empty or null number has nothing to call or dial, so no intent is built.
        if (TextUtils.isEmpty(number)) {
            return;
        }
        // The permission is checked here, never requested. Without CALL_PHONE the dialer opens
        // with the number filled in, and the user starts the call there.
        boolean canCall = ContextCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE)
                == PackageManager.PERMISSION_GRANTED;
        // Uri.encode escapes characters that have a meaning in a URI. For example, *123# becomes
        // tel:*123%23, so the # is not read as a fragment.
        Intent intent = new Intent(canCall ? Intent.ACTION_CALL : Intent.ACTION_DIAL, Uri.parse("tel:" + Uri.encode(number)));
        // resolveActivity is checked first so that startActivity is never called with no app to
        // handle the intent. In that case a LocalNotification is posted instead.
        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivity(intent);
        } else {
            EventBus.getDefault().post(new LocalNotification(activity.getString(R.string.no_applicaiton_error)));
        }
    }
}
