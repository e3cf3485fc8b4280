/*
 * Handles a permission-change event for a pending contacts request: when one is queued in the
 * shared PermissionsManager, it is removed along with the sticky event, and the supplied callback
 * runs only if contacts access is now granted.
 */
package com.project.materialmessaging.managers.permissions;

import android.util.Log;

import com.project.materialmessaging.Messager;

public class ContactPermissionRequest extends PendingPermissionTask {

    private static boolean hasPermission(Messager messager) {
        return PermissionsManager.sInstance.hasContactsPermission(messager);
    }

    /**
     * If this task has been fulfilled, and is relevant
     */
    public static void isRelevant(Messager messager, PermissionsChanged event, PermissionChangeAction pendingTaskLogic) {
        ContactPermissionRequest contactPermissionRequest = PermissionsManager.sInstance.getContactPermissionRequest();
        if (contactPermissionRequest != null) {
            Log.d(PermissionsManager.class.getSimpleName(), "IS_RELEVANT");
            // Cleared before the grant check, so a denied request is dropped too and will not
            // match a later event.
            PermissionsManager.sInstance.clearPendingTask(contactPermissionRequest, event);
            if (hasPermission(messager)) {
                pendingTaskLogic.isRelevant();
            }
        }
    }
}
