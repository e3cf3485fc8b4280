/*
 * Runnable that flips the fragment's delivery-notification switch, which fires the switch's change
 * listener with the new state.
 */
package com.project.materialmessaging.fragments;

class DeliveryNotificationSwitchToggle implements Runnable {
    final DeliveryNotificationClickListener outer;

    DeliveryNotificationSwitchToggle(DeliveryNotificationClickListener outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        outer.fragment.mDeliveryNotificationSwitch.toggle();
    }
}
