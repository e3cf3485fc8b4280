/*
 * Runnable that flips the fragment's delivery-toast switch, firing its change listener with the
 * new state.
 */
package com.project.materialmessaging.fragments;

class DeliveryToastSwitchToggle implements Runnable {
    final DeliveryToastClickListener outer;

    DeliveryToastSwitchToggle(DeliveryToastClickListener outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        outer.fragment.mDeliveryToastSwitch.toggle();
    }
}
