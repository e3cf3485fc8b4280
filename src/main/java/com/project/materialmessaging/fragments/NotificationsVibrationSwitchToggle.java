package com.project.materialmessaging.fragments;

class NotificationsVibrationSwitchToggle implements Runnable {
    final NavigationDrawerFragment$51 outer;

    NotificationsVibrationSwitchToggle(NavigationDrawerFragment$51 outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        // Flipping the switch fires its checked-change listener, which stores the preference.
        outer.fragment.mNotificationsVibrationSwitch.toggle();
    }
}
