package com.project.materialmessaging.managers.permissions;

import android.util.Log;

import com.project.materialmessaging.Messager;

/**
 * Queued when a screen wants the gallery without storage read permission. The requester class
 * keeps the list and the thread screens from opening each other's gallery.
 */
public class GalleryTask extends PendingPermissionTask {

    public interface GalleryTaskRunnable extends PermissionChangeAction {
        void run();

        @Override
        default void isRelevant() {
            run();
        }
    }

    final Class<?> mRequester;

    public GalleryTask(Class<?> requester) {
        mRequester = requester;
    }

    /**
     * Handles the first task queued by this requester. It is dropped before the grant is checked,
     * so a denial clears it too; the action runs only when READ_EXTERNAL_STORAGE is held.
     */
    public static void isRelevant(Messager messager, Class<?> requester, PermissionsChanged event, PermissionChangeAction pendingTaskLogic) {
        for (PendingPermissionTask pendingPermissionTask : PermissionsManager.sInstance.mPendingTasks) {
            if (pendingPermissionTask instanceof GalleryTask
                    && ((GalleryTask) pendingPermissionTask).mRequester == requester) {
                Log.d(PermissionsManager.class.getSimpleName(), "IS_RELEVANT");
                PermissionsManager.sInstance.clearPendingTask(pendingPermissionTask, event);
                if (PermissionsManager.sInstance.hasExternalStorageRead(messager)) {
                    pendingTaskLogic.isRelevant();
                }
                return;
            }
        }
    }
}
