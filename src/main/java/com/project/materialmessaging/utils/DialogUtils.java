package com.project.materialmessaging.utils;

import android.app.AlertDialog;

/**
 * Dialog helpers.
 */
public class DialogUtils {

    /**
     * Builds and shows the dialog. Throws WindowManager.BadTokenException when the activity is
     * gone, which callers catch.
     */
    public static AlertDialog createShow(AlertDialog.Builder builder) {
        AlertDialog dialog = builder.create();
        dialog.show();
        return dialog;
    }
}
