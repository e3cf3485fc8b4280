/*
 * Runnable posted after a font change; it calls recreate on the fragment's context, which it
 * reaches through its listener's setup object.
 */
package com.project.materialmessaging.fragments;

class FontRecreateRunnable implements Runnable {
    final FontItemSelectedListener outer;

    FontRecreateRunnable(FontItemSelectedListener outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        outer.outer.fragment.mContext.recreate();
    }
}
