/*
 * Sets the label of the date-time library's time picker done button to the action_send string by
 * reading the dialog's private field.
 */
package com.project.materialmessaging.fragments;

import android.widget.TextView;

import com.android.datetimepicker.time.TimePickerDialog;
import com.project.materialmessaging.R;

import java.lang.reflect.Field;

/**
 * Replaces the text of the time picker's done button via reflection
 */
class TimePickerDoneButtonRunnable implements Runnable {

    final ThreadFragment fragment;
    final TimePickerDialog timePickerDialog;

    TimePickerDoneButtonRunnable(ThreadFragment fragment, TimePickerDialog timePickerDialog) {
        this.fragment = fragment;
        this.timePickerDialog = timePickerDialog;
    }

    @Override
    public void run() {
        try {
            // Depends on the private field name mDoneButton; if it is absent, the exception is
            // caught and printed and the label stays unchanged.
            Field f = TimePickerDialog.class.getDeclaredField("mDoneButton");
            f.setAccessible(true);
            TextView mDoneButton = (TextView) f.get(timePickerDialog);
            // If the dialog has not yet filled the field, the call on null throws and is caught,
            // so this must run after the dialog's views exist.
            mDoneButton.setText(R.string.action_send);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
