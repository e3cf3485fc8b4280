/*
 * Runnable that flips the fragment's notification-sound switch, firing its change listener with
 * the new state.
 */
package com.project.materialmessaging.fragments;

class NotificationsSoundSwitchToggle implements Runnable {
    final NotificationsSoundClickListener outer;

    NotificationsSoundSwitchToggle(NotificationsSoundClickListener outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        outer.fragment.mNotificationsSoundSwitch.toggle();
    }
}
