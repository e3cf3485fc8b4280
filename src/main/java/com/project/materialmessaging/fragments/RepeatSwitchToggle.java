package com.project.materialmessaging.fragments;

class RepeatSwitchToggle implements Runnable {
    final NavigationDrawerFragment$53 outer;

    RepeatSwitchToggle(NavigationDrawerFragment$53 outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        // Flipping the switch fires its checked-change listener, which stores the preference.
        outer.fragment.mRepeatSwitch.toggle();
    }
}
