package com.project.materialmessaging.fragments;

class NotificationsSoundSwitchToggle implements Runnable {
    final NavigationDrawerFragment$49 outer;

    NotificationsSoundSwitchToggle(NavigationDrawerFragment$49 outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        // Flipping the switch fires its checked-change listener, which stores the preference.
        outer.fragment.mNotificationsSoundSwitch.toggle();
    }
}
