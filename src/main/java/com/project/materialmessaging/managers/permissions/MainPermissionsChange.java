package com.project.materialmessaging.managers.permissions;

import android.util.Log;

import com.project.materialmessaging.Messager;

/**
 * Queued by requestMessagingPermission. Its action runs whether or not the grant went through, so
 * the screen can load or explain what is missing.
 */
public class MainPermissionsChange extends PendingPermissionTask {

    public static boolean hasPermission(Messager messager) {
        return PermissionsManager.sInstance.hasMessagingPermission(messager);
    }

    /**
     * Only the first queued request is handled, and it is dropped before the action runs.
     */
    public static void isRelevant(PermissionsChanged event, PermissionChangeAction pendingTaskLogic) {
        MainPermissionsChange mainPermissionsChange = PermissionsManager.sInstance.getMainPermissionsChange();
        if (mainPermissionsChange != null) {
            Log.d(PermissionsManager.class.getSimpleName(), "IS_RELEVANT");
            PermissionsManager.sInstance.clearPendingTask(mainPermissionsChange, event);
            pendingTaskLogic.isRelevant();
        }
    }
}
