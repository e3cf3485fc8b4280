/*
 * Runnable that flips the fragment's master notifications switch, firing its change listener with
 * the new state.
 */
package com.project.materialmessaging.fragments;

class NotificationsSwitchToggle implements Runnable {
    final NotificationsClickListener outer;

    NotificationsSwitchToggle(NotificationsClickListener outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        outer.fragment.mNotificationsSwitch.toggle();
    }
}
