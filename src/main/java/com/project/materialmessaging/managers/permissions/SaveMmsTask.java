package com.project.materialmessaging.managers.permissions;

import android.util.Log;

import com.project.materialmessaging.Messager;

/**
 * Queued by requestExternalStorageWrite; its action saves the MMS attachments once storage write
 * is granted.
 */
public class SaveMmsTask extends PendingPermissionTask {

    public interface SaveMmsTaskRunnable extends PermissionChangeAction {
        void run();

        @Override
        default void isRelevant() {
            run();
        }
    }

    /**
     * Only the first queued task is handled. It is dropped before the grant is checked.
     */
    public static void isRelevant(Messager messager, PermissionsChanged event, PermissionChangeAction pendingTaskLogic) {
        SaveMmsTask saveMmsTask = PermissionsManager.sInstance.getSaveMmsTask();
        if (saveMmsTask != null) {
            Log.d(PermissionsManager.class.getSimpleName(), "IS_RELEVANT");
            PermissionsManager.sInstance.clearPendingTask(saveMmsTask, event);
            if (PermissionsManager.sInstance.hasExternalStorageWrite(messager)) {
                pendingTaskLogic.isRelevant();
            }
        }
    }
}
