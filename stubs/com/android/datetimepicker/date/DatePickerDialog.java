/*
 * Stand-in for the date and time picker library's date dialog, which no registry serves: a
 * DialogFragment with a date picker and a done button that hands the picked date to its listener.
 */
package com.android.datetimepicker.date;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Picks a date with a platform DatePicker and, on done, passes its year, zero-based month and day
 * to the listener, then dismisses. Unlike the library's dialog, which saves the selected date in
 * onSaveInstanceState and restores it, this stub keeps the date only in fields set by newInstance,
 * so a dialog the fragment manager recreates has them back at zero.
 */
public class DatePickerDialog extends DialogFragment {

    public interface OnDateSetListener {
        void onDateSet(DatePickerDialog dialog, int year, int monthOfYear, int dayOfMonth);
    }

    private OnDateSetListener mCallback;
    private int mYear;
    private int mMonth;
    private int mDay;
    private DatePicker mDatePicker;

    public static DatePickerDialog newInstance(OnDateSetListener callback, int year, int monthOfYear,
            int dayOfMonth) {
        DatePickerDialog dialog = new DatePickerDialog();
        dialog.mCallback = callback;
        dialog.mYear = year;
        dialog.mMonth = monthOfYear;
        dialog.mDay = dayOfMonth;
        return dialog;
    }

    public void setOnDateSetListener(OnDateSetListener callback) {
        mCallback = callback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        mDatePicker = new DatePicker(getActivity());
        mDatePicker.updateDate(mYear, mMonth, mDay);
        layout.addView(mDatePicker);
        TextView done = new TextView(getActivity());
        done.setText(android.R.string.ok);
        done.setPadding(32, 32, 32, 32);
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCallback != null) {
                    mCallback.onDateSet(DatePickerDialog.this, mDatePicker.getYear(),
                            mDatePicker.getMonth(), mDatePicker.getDayOfMonth());
                }
                dismiss();
            }
        });
        layout.addView(done);
        return layout;
    }
}
