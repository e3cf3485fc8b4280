package com.project.materialmessaging.classes;

import android.database.MatrixCursor;

/**
 * An empty cursor, swapped into a list adapter to clear it.
 */
public class DummyCursor extends MatrixCursor {
    public DummyCursor() {
        super(new String[]{"_id"}, 0);
    }
}
