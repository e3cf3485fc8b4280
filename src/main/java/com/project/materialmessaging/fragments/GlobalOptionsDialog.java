/*
 * Shows a three-item checklist and, on the reset button, clears each ticked kind of conversation
 * styling. mChecked holds the ticks: it starts all true, is changed by the multi-choice listener,
 * is saved under CHECKED across recreation, and is handed to the static reset. The indexes COLORS,
 * BUBBLES and BACKGROUNDS must follow the order of the items array built in onCreateDialog.
 */
package com.project.materialmessaging.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.project.materialmessaging.Messager;
import com.project.materialmessaging.R;
import com.project.materialmessaging.fragments.classes.NotifyConversationUpdated;
import com.project.materialmessaging.utils.Preferences;
import com.project.materialmessaging.utils.ResourceUtils;
import com.project.materialmessaging.utils.ThreadUtils;

import de.greenrobot.event.EventBus;

/**
 * Resets the look set for all conversations: the user ticks which of the conversation colours,
 * bubble colours and backgrounds go back to their defaults.
 */
public class GlobalOptionsDialog extends DialogFragment {

    private static final String TAG = GlobalOptionsDialog.class.getSimpleName();
    private static final String CHECKED = "CHECKED";

    /**
     * Indexes into mChecked and into the dialog's items array, which must list colours, bubbles
     * and backgrounds in this same order.
     */
    static final int COLORS = 0;
    static final int BUBBLES = 1;
    static final int BACKGROUNDS = 2;

    /**
     * All three start ticked, so pressing reset without changing anything clears all three kinds.
     */
    boolean[] mChecked = { true, true, true };

    public static GlobalOptionsDialog newInstance() {
        return new GlobalOptionsDialog();
    }

    public void show(Messager activity) {
        show(activity.getSupportFragmentManager(), TAG);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Keeps the defaults when no saved array exists, and otherwise restores the ticks from
        // before recreation.
        if (savedInstanceState != null && savedInstanceState.getBooleanArray(CHECKED) != null) {
            mChecked = savedInstanceState.getBooleanArray(CHECKED);
        }
        String[] items = {
                getString(R.string.global_options_colors),
                getString(R.string.global_options_bubbles),
                getString(R.string.global_options_backgrounds)
        };
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.global_options_title)
                .setMultiChoiceItems(items, mChecked, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        // which is the item's index, 0 to 2, so it lines up with the COLORS,
                        // BUBBLES and BACKGROUNDS constants.
                        mChecked[which] = isChecked;
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.global_options_reset, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The cast requires the host activity to be a Messager.
                        reset((Messager) getActivity(), mChecked);
                    }
                })
                .create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBooleanArray(CHECKED, mChecked);
    }

    /**
     * Clears what is ticked.
     */
    static void reset(Messager activity, boolean[] checked) {
        // Removes the global colour preference and also clears the colours stored for each
        // conversation.
        if (checked[COLORS]) {
            Preferences.sInstance.prefs.edit().remove(ColorPicker.GLOBAL_COLOR_KEY).apply();
            ResourceUtils.clearConversationColors(activity);
        }
        if (checked[BUBBLES]) {
            android.content.SharedPreferences.Editor editor = Preferences.sInstance.prefs.edit();
            editor.remove(ColorPicker.GLOBAL_BUBBLE_COLOR_KEY);
            // Per-thread bubble colours live under keys that start with THREAD_BUBBLE_COLOR_KEY,
            // so every matching key is staged for removal on the same editor and written together
            // with the global key by one apply.
            for (String key : Preferences.sInstance.prefs.getAll().keySet()) {
                if (key.startsWith(ColorPicker.THREAD_BUBBLE_COLOR_KEY)) {
                    editor.remove(key);
                }
            }
            editor.apply();
            // Posted after apply, which updates the in-memory preferences at once, so subscribers
            // that read bubble colours see the defaults.
            EventBus.getDefault().post(new NotifyConversationUpdated());
        }
        if (checked[BACKGROUNDS]) {
            ThreadUtils.clearBackground(activity);
        }
    }
}
