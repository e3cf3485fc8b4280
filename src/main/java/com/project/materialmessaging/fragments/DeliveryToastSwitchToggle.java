package com.project.materialmessaging.fragments;

class DeliveryToastSwitchToggle implements Runnable {
    final NavigationDrawerFragment$41 outer;

    DeliveryToastSwitchToggle(NavigationDrawerFragment$41 outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        // Flipping the switch fires its checked-change listener, which stores the preference.
        outer.fragment.mDeliveryToastSwitch.toggle();
    }
}
