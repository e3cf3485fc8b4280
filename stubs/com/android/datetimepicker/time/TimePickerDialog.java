/*
 * Stand-in for the date and time picker library's time dialog, which no registry serves: a
 * DialogFragment with a time picker and a done button that hands the picked time to its listener.
 */
package com.android.datetimepicker.time;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Picks a time with a RadialPickerLayout holding a platform TimePicker and, on done, passes its
 * hour and minute to the listener, then dismisses. Unlike the library's dialog, which saves the
 * hour, minute and 24-hour mode in onSaveInstanceState, this stub keeps them only in fields set by
 * newInstance, so they are lost when the fragment is recreated.
 */
public class TimePickerDialog extends DialogFragment {

    public interface OnTimeSetListener {
        void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute);
    }

    private OnTimeSetListener mCallback;
    private int mInitialHour;
    private int mInitialMinute;
    private boolean mIs24HourMode;
    private RadialPickerLayout mTimePicker;
    private TextView mDoneButton;

    public static TimePickerDialog newInstance(OnTimeSetListener callback, int hourOfDay, int minute,
            boolean is24HourMode) {
        TimePickerDialog dialog = new TimePickerDialog();
        dialog.mCallback = callback;
        dialog.mInitialHour = hourOfDay;
        dialog.mInitialMinute = minute;
        dialog.mIs24HourMode = is24HourMode;
        return dialog;
    }

    public void setOnTimeSetListener(OnTimeSetListener callback) {
        mCallback = callback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        mTimePicker = new RadialPickerLayout(getActivity(), mInitialHour, mInitialMinute, mIs24HourMode);
        layout.addView(mTimePicker);
        mDoneButton = new TextView(getActivity());
        mDoneButton.setText(android.R.string.ok);
        mDoneButton.setPadding(32, 32, 32, 32);
        mDoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCallback != null) {
                    mCallback.onTimeSet(mTimePicker, mTimePicker.getHours(), mTimePicker.getMinutes());
                }
                dismiss();
            }
        });
        layout.addView(mDoneButton);
        return layout;
    }
}
