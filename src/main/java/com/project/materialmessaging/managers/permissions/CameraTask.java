package com.project.materialmessaging.managers.permissions;

import android.util.Log;

import com.project.materialmessaging.Messager;

/**
 * Queued by requestCameraPermission; its action takes the picture once camera and storage write
 * are both granted.
 */
public class CameraTask extends PendingPermissionTask {

    public interface CameraTaskRunnable extends PermissionChangeAction {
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
        CameraTask cameraTask = PermissionsManager.sInstance.getCameraTask();
        if (cameraTask != null) {
            Log.d(PermissionsManager.class.getSimpleName(), "IS_RELEVANT");
            PermissionsManager.sInstance.clearPendingTask(cameraTask, event);
            if (PermissionsManager.sInstance.hasCameraPermission(messager)) {
                pendingTaskLogic.isRelevant();
            }
        }
    }
}
