/*
 * Runnable that flips the fragment's MMS-over-Wi-Fi switch, firing its change listener.
 */
package com.project.materialmessaging.fragments;

class MmsOverWifiSwitchToggle implements Runnable {
    final MmsOverWifiClickListener outer;

    MmsOverWifiSwitchToggle(MmsOverWifiClickListener outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        outer.fragment.mMmsOverWifiSwitch.toggle();
    }
}
