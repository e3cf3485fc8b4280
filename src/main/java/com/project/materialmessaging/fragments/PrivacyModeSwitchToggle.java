/*
 * Runnable that flips the fragment's privacy-mode switch, firing its change listener.
 */
package com.project.materialmessaging.fragments;

class PrivacyModeSwitchToggle implements Runnable {
    final PrivacyModeClickListener outer;

    PrivacyModeSwitchToggle(PrivacyModeClickListener outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        outer.fragment.mPrivacyModeSwitch.toggle();
    }
}
