package com.project.materialmessaging.utils;

/**
 * A one-shot latch: after unlock(), the first lock() wins and every later lock() reports that the
 * work has already been done. Safe to use from several threads.
 */
public class EnsureSingleExecution {

    private boolean mLocked;

    /** Opens the latch for the next piece of work. */
    public synchronized void unlock() {
        mLocked = false;
    }

    /** Closes the latch; returns true when it was already closed (the work is already done). */
    public synchronized boolean lock() {
        boolean wasLocked = mLocked;
        mLocked = true;
        return wasLocked;
    }
}
