package com.project.materialmessaging.fragments;

class DeliveryNotificationSwitchToggle implements Runnable {
    final NavigationDrawerFragment$43 outer;

    DeliveryNotificationSwitchToggle(NavigationDrawerFragment$43 outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        // Flipping the switch fires its checked-change listener, which stores the preference.
        outer.fragment.mDeliveryNotificationSwitch.toggle();
    }
}
