/*
 * Draws a six-column grid of round swatches, one per COLORS entry, inside an AlertDialog, and on a
 * tap stores the colour and closes. The starting colour, thread id and Type travel in the
 * arguments bundle, so they survive the dialog being re-created. colorChosen switches on Type to
 * choose the store: Preferences methods for the thread and LED colours, and raw SharedPreferences
 * keys for the bubble and global colours. Changes that alter the conversation list post
 * NotifyConversationUpdated, and thread colour changes first rebuild cached conversation pictures
 * on the shared executor.
 */
package com.project.materialmessaging.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.TextView;

import com.project.materialmessaging.Messager;
import com.project.materialmessaging.R;
import com.project.materialmessaging.caches.ConversationsCache;
import com.project.materialmessaging.fragments.classes.MessageThread;
import com.project.materialmessaging.fragments.classes.NotifyConversationUpdated;
import com.project.materialmessaging.managers.ExecutorManager;
import com.project.materialmessaging.utils.Preferences;
import com.project.materialmessaging.utils.ThreadUtils;
import com.project.materialmessaging.utils.ViewUtils;

import de.greenrobot.event.EventBus;

import java.util.HashSet;

/**
 * A palette of colours. The chosen colour is stored for what the dialog was opened for: a
 * thread's colour, its bubble colour or LED colour, every thread's colour, the global bubble
 * colour or the default LED colour. The current colour is marked with a ring.
 */
public class ColorPicker extends DialogFragment {

    /**
     * Each value selects one branch of colorChosen. THREAD_COLOR, BACKGROUND_COLOR and
     * THREAD_LED_COLOR use the thread id from the arguments; the other three ignore it.
     */
    public enum Type {
        THREAD_COLOR,
        BACKGROUND_COLOR,
        GLOBAL_BACKGROUND_COLOR,
        GLOBAL_COLOR,
        THREAD_LED_COLOR,
        DEFAULT_LED_COLOR
    }

    /**
     * Preference keys of the bubble and global colours, a thread's followed by its id. The thread
     * and LED colours are stored through Preferences.
     */
    public static final String THREAD_BUBBLE_COLOR_KEY = "THREAD_BUBBLE_COLOR";
    public static final String GLOBAL_COLOR_KEY = "GLOBAL_COLOR";
    public static final String GLOBAL_BUBBLE_COLOR_KEY = "GLOBAL_BUBBLE_COLOR";

    /**
     * Material palette, 500 shades, then white, grey and black.
     */
    static final int[] COLORS = {
            0xFFF44336, 0xFFE91E63, 0xFF9C27B0, 0xFF673AB7, 0xFF3F51B5, 0xFF2196F3,
            0xFF03A9F4, 0xFF00BCD4, 0xFF009688, 0xFF4CAF50, 0xFF8BC34A, 0xFFCDDC39,
            0xFFFFEB3B, 0xFFFFC107, 0xFFFF9800, 0xFFFF5722, 0xFF795548, 0xFF9E9E9E,
            0xFF607D8B, 0xFFFFFFFF, 0xFF424242, 0xFF000000
    };

    private static final String TAG = ColorPicker.class.getSimpleName();
    /**
     * Keys of the arguments bundle that newInstance fills and onCreateDialog and colorChosen read
     * back.
     */
    private static final String COLOR = "COLOR";
    private static final String THREAD_ID = "THREAD_ID";
    private static final String TYPE = "TYPE";
    /**
     * The 22 colours in six columns give three full rows and a fourth row holding four swatches.
     */
    private static final int COLUMNS = 6;

    /**
     * Optional view that shows the chosen colour (the settings' LED colour row).
     */
    public TextView mColorView;

    /**
     * Everything goes in the bundle rather than in fields, because the fragment manager re-creates
     * a dialog from its arguments. mColorView is a plain field and is not kept, so after
     * re-creation DEFAULT_LED_COLOR only stores the colour.
     */
    public static ColorPicker newInstance(int color, int threadId, Type type) {
        ColorPicker picker = new ColorPicker();
        Bundle args = new Bundle();
        args.putInt(COLOR, color);
        args.putInt(THREAD_ID, threadId);
        args.putSerializable(TYPE, type);
        picker.setArguments(args);
        return picker;
    }

    public static ColorPicker newInstance(int color, Type type) {
        // Passes -1 as the thread id, for the types that never read it.
        return newInstance(color, -1, type);
    }

    /**
     * The LED colour of a thread's notifications.
     */
    public static ColorPicker newInstance(int color, int threadId) {
        return newInstance(color, threadId, Type.THREAD_LED_COLOR);
    }

    public void show(Messager activity) {
        show(activity.getSupportFragmentManager(), TAG);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // current is only compared for equality. A colour not in COLORS leaves every swatch
        // without the ring.
        final int current = getArguments().getInt(COLOR);
        GridLayout grid = new GridLayout(getActivity());
        grid.setColumnCount(COLUMNS);
        // The sizes are in dp, converted to pixels: 16 dp padding, 40 dp swatches and 4 dp gaps.
        // The margin also serves as the ring width for the current colour.
        int padding = ViewUtils.dipToPixels(getActivity(), 16);
        grid.setPadding(padding, padding, padding, padding);
        int size = ViewUtils.dipToPixels(getActivity(), 40);
        int margin = ViewUtils.dipToPixels(getActivity(), 4);

        for (final int color : COLORS) {
            View swatch = new View(getActivity());
            GradientDrawable circle = new GradientDrawable();
            circle.setShape(GradientDrawable.OVAL);
            circle.setColor(color);
            // The current colour gets a dark grey ring as wide as the margin. Every other swatch
            // gets a 1 px light grey outline, so the white swatch still shows an edge.
            circle.setStroke(color == current ? margin : 1, color == current ? Color.DKGRAY : Color.LTGRAY);
            swatch.setBackground(circle);
            // Spoken label is the RGB hex without alpha: 0xFFF44336 masked with 0xFFFFFF is
            // 0xF44336, printed as #F44336.
            swatch.setContentDescription(String.format("#%06X", 0xFFFFFF & color));
            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            params.width = size;
            params.height = size;
            params.setMargins(margin, margin, margin, margin);
            swatch.setLayoutParams(params);
            swatch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The colour is stored before closing. dismissAllowingStateLoss does not throw
                    // if the activity has already saved its state, which a plain dismiss would.
                    colorChosen(color);
                    dismissAllowingStateLoss();
                }
            });
            grid.addView(swatch);
        }
        grid.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.color_picker_title)
                .setView(grid)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    /**
     * Stores the colour where its type says.
     */
    final void colorChosen(final int color) {
        // The activity and preferences are captured before the switch, because the GLOBAL_COLOR
        // runnable runs on the executor after the dialog has been dismissed.
        final Messager activity = (Messager) getActivity();
        final int threadId = getArguments().getInt(THREAD_ID);
        final SharedPreferences prefs = Preferences.sInstance.prefs;

        // THREAD_COLOR and GLOBAL_COLOR also rebuild cached conversation pictures. The bubble
        // cases only post a redraw event, and the LED cases post no event.
        switch ((Type) getArguments().getSerializable(TYPE)) {
            case THREAD_COLOR:
                Preferences.sInstance.setContactColor(threadId, color);
                refreshConversation(activity, threadId);
                break;
            case BACKGROUND_COLOR:
                // Bubble colours are stored per thread under the key plus the id, so thread 42 is
                // stored under THREAD_BUBBLE_COLOR42.
                prefs.edit().putInt(THREAD_BUBBLE_COLOR_KEY + threadId, color).apply();
                EventBus.getDefault().post(new NotifyConversationUpdated());
                break;
            case THREAD_LED_COLOR:
                Preferences.sInstance.setThreadsLedColor(threadId, color);
                break;
            case GLOBAL_BACKGROUND_COLOR:
                prefs.edit().putInt(GLOBAL_BUBBLE_COLOR_KEY, color).apply();
                EventBus.getDefault().post(new NotifyConversationUpdated());
                break;
            case DEFAULT_LED_COLOR:
                Preferences.sInstance.setDefaultLedColor(color);
                // mColorView is only non-null if the caller set it after newInstance, so only that
                // view gets recoloured here.
                if (mColorView != null) {
                    mColorView.setTextColor(color);
                }
                break;
            case GLOBAL_COLOR:
                // Every thread takes the colour; the thread list is walked off the main thread.
                ExecutorManager.mExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        activity.showProgress();
                        // A single editor collects the global key and every thread's key. It is
                        // applied once, before the loop that rebuilds the cached pictures.
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putInt(GLOBAL_COLOR_KEY, color);
                        HashSet<Integer> ids = ThreadUtils.getAllThreadIds(activity);
                        for (Integer id : ids) {
                            // Each thread's colour goes under Preferences.THREAD_COLOR plus its
                            // id, so thread 7 uses THREAD_COLOR + 7.
                            editor.putInt(Preferences.THREAD_COLOR + id, color);
                        }
                        editor.apply();
                        for (Integer id : ids) {
                            // Threads that are not in ConversationsCache are skipped; only cached
                            // pictures are rebuilt.
                            MessageThread thread = ConversationsCache.sInstance.get(id);
                            if (thread != null) {
                                ConversationsCache.sInstance.updateCachedConversationImage(activity, thread);
                            }
                        }
                        // One update event is posted after every thread has been handled, not one
                        // per thread.
                        EventBus.getDefault().post(new NotifyConversationUpdated());
                        activity.hideProgress();
                    }
                });
                break;
        }
    }

    /**
     * Rebuilds the thread's cached picture, which shows its colour, and redraws the list.
     */
    static void refreshConversation(final Messager activity, final int threadId) {
        // Runs on the shared executor. The event is posted even when the thread is not cached, so
        // the list still redraws.
        ExecutorManager.mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                MessageThread thread = ConversationsCache.sInstance.get(threadId);
                if (thread != null) {
                    ConversationsCache.sInstance.updateCachedConversationImage(activity, thread);
                }
                EventBus.getDefault().post(new NotifyConversationUpdated());
            }
        });
    }
}
