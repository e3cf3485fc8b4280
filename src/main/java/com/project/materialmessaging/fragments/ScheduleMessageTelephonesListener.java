/*
 * Carries the picked schedule fields until the recipient chips resolve to a telephone string, then
 * passes the fields and that string together to the fragment's scheduleMessage.
 */
package com.project.materialmessaging.fragments;

import com.project.materialmessaging.listeners.GetTelephonesFromChips;

class ScheduleMessageTelephonesListener implements GetTelephonesFromChips {

    final ThreadFragment fragment;
    final int hourOfDay;
    final int minute;
    final int year;
    final int monthOfYear;
    final int dayOfMonth;

    ScheduleMessageTelephonesListener(ThreadFragment fragment, int hourOfDay, int minute, int year, int monthOfYear, int dayOfMonth) {
        this.fragment = fragment;
        this.hourOfDay = hourOfDay;
        this.minute = minute;
        this.year = year;
        this.monthOfYear = monthOfYear;
        this.dayOfMonth = dayOfMonth;
    }

    @Override
    public void onTelephonesRetrieved(String telephones) {
        // Arguments go in scheduleMessage's order (hour, minute, year, month, day, telephones),
        // with the month passed unchanged.
        fragment.scheduleMessage(hourOfDay, minute, year, monthOfYear, dayOfMonth, telephones);
    }
}
