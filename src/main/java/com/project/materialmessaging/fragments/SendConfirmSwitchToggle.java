/*
 * Runnable that flips the fragment's send-confirm switch, firing its change listener.
 */
package com.project.materialmessaging.fragments;

class SendConfirmSwitchToggle implements Runnable {
    final SendConfirmClickListener outer;

    SendConfirmSwitchToggle(SendConfirmClickListener outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        outer.fragment.mSendConfirmSwitch.toggle();
    }
}
