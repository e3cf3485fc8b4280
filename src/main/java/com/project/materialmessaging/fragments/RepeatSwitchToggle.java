/*
 * Runnable that flips the fragment's repeat switch, firing its change listener.
 */
package com.project.materialmessaging.fragments;

class RepeatSwitchToggle implements Runnable {
    final RepeatClickListener outer;

    RepeatSwitchToggle(RepeatClickListener outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        outer.fragment.mRepeatSwitch.toggle();
    }
}
