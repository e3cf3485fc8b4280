/*
 * Runnable that flips the fragment's auto-close-on-send switch; toggle() changes its checked
 * state, which fires the switch's change listener.
 */
package com.project.materialmessaging.fragments;

class AutoCloseOnSendSwitchToggle implements Runnable {
    final AutoCloseOnSendClickListener outer;

    AutoCloseOnSendSwitchToggle(AutoCloseOnSendClickListener outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        outer.fragment.mAutoCloseOnSendSwitch.toggle();
    }
}
