package com.project.materialmessaging.fragments;

class SendConfirmSwitchToggle implements Runnable {
    final NavigationDrawerFragment$45 outer;

    SendConfirmSwitchToggle(NavigationDrawerFragment$45 outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        // Flipping the switch fires its checked-change listener, which stores the preference.
        outer.fragment.mSendConfirmSwitch.toggle();
    }
}
