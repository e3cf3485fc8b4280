/*
 * Non-cancelable dialog with three exits: retry asks PermissionsManager for the messaging
 * permission again, settings opens the system details screen for this package, and close finishes
 * the host activity. show checks the fragment manager by tag first, so repeated calls do not stack
 * copies.
 */
package com.project.materialmessaging.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;

import com.project.materialmessaging.Messager;
import com.project.materialmessaging.R;
import com.project.materialmessaging.managers.permissions.PermissionsManager;

/**
 * Shown when the messaging permissions were refused: without them no conversation can be read.
 * The user can ask again, open the app's system settings, or leave.
 */
public class NotEnoughPermissionsDialog extends DialogFragment {

    private static final String TAG = NotEnoughPermissionsDialog.class.getSimpleName();

    public static NotEnoughPermissionsDialog newInstance() {
        return new NotEnoughPermissionsDialog();
    }

    /**
     * Shown once at a time.
     */
    public void show(Messager activity) {
        // When a fragment with this tag is already in the manager, nothing new is added.
        if (activity.getSupportFragmentManager().findFragmentByTag(TAG) == null) {
            show(activity.getSupportFragmentManager(), TAG);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Back presses and taps outside do not dismiss it, so the user has to pick one of the
        // three buttons.
        setCancelable(false);
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.not_enough_permissions_title)
                .setMessage(R.string.not_enough_permissions_message)
                .setPositiveButton(R.string.not_enough_permissions_retry, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The cast requires the host activity to be a Messager.
                        PermissionsManager.sInstance.requestMessagingPermission((Messager) getActivity());
                    }
                })
                .setNeutralButton(R.string.not_enough_permissions_settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The package URI picks this app's own page in the system settings.
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", getActivity().getPackageName(), null));
                        // Starts the intent only when some activity can handle it; on a device
                        // without one, startActivity would throw ActivityNotFoundException.
                        if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                            startActivity(intent);
                        }
                    }
                })
                .setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Closing leaves the activity, since no conversation can be read without
                        // the permission.
                        getActivity().finish();
                    }
                })
                .create();
    }
}
