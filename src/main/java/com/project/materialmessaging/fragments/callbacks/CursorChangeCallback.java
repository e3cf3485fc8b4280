package com.project.materialmessaging.fragments.callbacks;

/**
 * Told when the conversation list adapter receives a new cursor.
 */
public interface CursorChangeCallback {
    void onCursorChanged();
}
