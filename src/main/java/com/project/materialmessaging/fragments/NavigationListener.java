package com.project.materialmessaging.fragments;

import android.widget.TextView;

/**
 * Implemented by the activity hosting the settings drawer, which hands it the choices that need
 * the whole screen: theme changes, the LED colour picker, the legal dialog and a test
 * notification.
 */
public interface NavigationListener {
    /**
     * Re-applies the theme, tint and fonts chosen in the settings.
     * @param closeDrawer whether the drawer is closed first
     */
    void updateTheme(boolean closeDrawer);

    /**
     * Shows a colour picker for the default notification LED; the chosen colour is shown on the
     * given view.
     */
    void showLedColorPickerDialog(TextView ledColorView);

    void showLegalDialog();

    /**
     * Posts a sample notification with the current notification settings.
     */
    void previewNotification();
}
