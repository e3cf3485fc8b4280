/*
 * Runnable that flips the fragment's notification-vibration switch, firing its change listener
 * with the new state.
 */
package com.project.materialmessaging.fragments;

class NotificationsVibrationSwitchToggle implements Runnable {
    final NotificationsVibrationClickListener outer;

    NotificationsVibrationSwitchToggle(NotificationsVibrationClickListener outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        outer.fragment.mNotificationsVibrationSwitch.toggle();
    }
}
