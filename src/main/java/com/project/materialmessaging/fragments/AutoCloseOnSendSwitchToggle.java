package com.project.materialmessaging.fragments;

class AutoCloseOnSendSwitchToggle implements Runnable {
    final NavigationDrawerFragment$6 outer;

    AutoCloseOnSendSwitchToggle(NavigationDrawerFragment$6 outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        // Flipping the switch fires its checked-change listener, which stores the preference.
        outer.fragment.mAutoCloseOnSendSwitch.toggle();
    }
}
