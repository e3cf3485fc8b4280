/*
 * Runnable that flips the fragment's keyboard-type switch, which fires its change listener with
 * the new state.
 */
package com.project.materialmessaging.fragments;

class KeyboardTypeSwitchToggle implements Runnable {
    final KeyboardTypeClickListener outer;

    KeyboardTypeSwitchToggle(KeyboardTypeClickListener outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        outer.fragment.mKeyboardTypeSwitch.toggle();
    }
}
