/*
 * Stand-in for the date and time picker library's clock-face layout, which no registry serves: it
 * holds a platform TimePicker and reports the hour and minute picked on it.
 */
package com.android.datetimepicker.time;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.TimePicker;

public class RadialPickerLayout extends FrameLayout {
    final TimePicker mPicker;

    public RadialPickerLayout(Context context, int hourOfDay, int minute, boolean is24HourMode) {
        super(context);
        mPicker = new TimePicker(context);
        mPicker.setIs24HourView(is24HourMode);
        mPicker.setHour(hourOfDay);
        mPicker.setMinute(minute);
        addView(mPicker);
    }

    public int getHours() {
        return mPicker.getHour();
    }

    public int getMinutes() {
        return mPicker.getMinute();
    }
}
