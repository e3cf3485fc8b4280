/*
 * Tracks outstanding runtime-permission requests and checks grant status. Each request method
 * first appends a pending task to the list held by the static instance, then asks the system for
 * permissions with one shared request code, so the task is already queued when a result arrives.
 * The typed lookups return the first queued task of a given class or null, and clearPendingTask
 * drops a task together with its sticky event once a result is handled. The has checks query each
 * permission through ContextCompat and report true only when every listed one is granted.
 */
package com.project.materialmessaging.managers.permissions;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.project.materialmessaging.Messager;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

public class PermissionsManager {
    /**
     * Static shared instance, so the task classes and every caller work on one pending-task list.
     */
    public static PermissionsManager sInstance = new PermissionsManager();
    /**
     * Passed with every request, so the code alone does not tell which permission group a result
     * belongs to; the queued task types do.
     */
    private static int PERMISSIONS_REQUEST = 55;
    /**
     * Copy-on-write, so the lookup loops iterate a snapshot and do not fail if a task is added or
     * removed meanwhile; each add or remove copies the backing array.
     */
    public CopyOnWriteArrayList<PendingPermissionTask> mPendingTasks;

    public PermissionsManager() {
        mPendingTasks = new CopyOnWriteArrayList<>();
    }

    /**
     * Removes the sticky event only if it is the one currently stored for its class. Removes
     * only the first equal task from the list.
     */
    public void clearPendingTask(PendingPermissionTask pendingPermissionTask, PermissionsChanged event) {
        EventBus.getDefault().removeStickyEvent(event);
        mPendingTasks.remove(pendingPermissionTask);
    }

    /**
     * Linear scan returning the first task of this class, or null when none is queued; if the same
     * request was made twice, the earliest one is returned.
     */
    public MainPermissionsChange getMainPermissionsChange() {
        for (PendingPermissionTask pendingPermissionTask : mPendingTasks) {
            if (pendingPermissionTask instanceof MainPermissionsChange) {
                return (MainPermissionsChange) pendingPermissionTask;
            }
        }
        return null;
    }

    /**
     * Same first-match scan; ContactPermissionRequest.isRelevant uses it to find a pending
     * contacts request.
     */
    public ContactPermissionRequest getContactPermissionRequest() {
        for (PendingPermissionTask pendingPermissionTask : mPendingTasks) {
            if (pendingPermissionTask instanceof ContactPermissionRequest) {
                return (ContactPermissionRequest) pendingPermissionTask;
            }
        }
        return null;
    }

    /**
     * Returns the task queued by requestExternalStorageWrite, or null.
     */
    public SaveMmsTask getSaveMmsTask() {
        for (PendingPermissionTask pendingPermissionTask : mPendingTasks) {
            if (pendingPermissionTask instanceof SaveMmsTask) {
                return (SaveMmsTask) pendingPermissionTask;
            }
        }
        return null;
    }


    /**
     * Returns the task queued by requestExternalStorageRead, or null.
     */
    public GalleryTask getGalleryTask() {
        for (PendingPermissionTask pendingPermissionTask : mPendingTasks) {
            if (pendingPermissionTask instanceof GalleryTask) {
                return (GalleryTask) pendingPermissionTask;
            }
        }
        return null;
    }

    /**
     * Returns the task queued by requestCameraPermission, or null.
     */
    public CameraTask getCameraTask() {
        for (PendingPermissionTask pendingPermissionTask : mPendingTasks) {
            if (pendingPermissionTask instanceof CameraTask) {
                return (CameraTask) pendingPermissionTask;
            }
        }
        return null;
    }


    /**
     * Requires all six messaging permissions; && short-circuits, so checking stops at the first
     * one not granted. READ_CONTACTS is not part of this test, although
     * getMissingMessagingPermissions asks for it.
     */
    public boolean hasMessagingPermission(Messager messager) {

        if ((ContextCompat.checkSelfPermission(messager, android.Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED)
                && (ContextCompat.checkSelfPermission(messager, Manifest.permission.SEND_SMS)
                == PackageManager.PERMISSION_GRANTED)
                && (ContextCompat.checkSelfPermission(messager, Manifest.permission.READ_SMS)
                == PackageManager.PERMISSION_GRANTED)
                && (ContextCompat.checkSelfPermission(messager, Manifest.permission.RECEIVE_SMS)
                == PackageManager.PERMISSION_GRANTED)
                && (ContextCompat.checkSelfPermission(messager, Manifest.permission.RECEIVE_WAP_PUSH)
                == PackageManager.PERMISSION_GRANTED)
                && (ContextCompat.checkSelfPermission(messager, Manifest.permission.RECEIVE_MMS)
                == PackageManager.PERMISSION_GRANTED)) {
            return true;
        }
        return false;

    }

    public boolean hasContactsPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Camera access counts as granted only together with WRITE_EXTERNAL_STORAGE, the same pair
     * requestCameraPermission asks for.
     */
    public boolean hasCameraPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    public boolean hasExternalStorageRead(Messager messager) {
        return ContextCompat.checkSelfPermission(messager, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    public boolean hasExternalStorageWrite(Messager messager) {
        return ContextCompat.checkSelfPermission(messager, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The task is added before the request so it is in the list when the result comes back; every
     * call adds another task, so repeated calls queue several.
     */
    public void requestContactsPermission(Messager messager) {
        mPendingTasks.add(new ContactPermissionRequest());

        ActivityCompat.requestPermissions(messager,
                new String[]{Manifest.permission.READ_CONTACTS},
                PERMISSIONS_REQUEST);
    }

    /**
     * Asks only for the messaging permissions not yet granted; if all are granted the array is
     * empty, yet the task is still queued.
     */
    public void requestMessagingPermission(Messager messager) {
        mPendingTasks.add(new MainPermissionsChange());

        ActivityCompat.requestPermissions(messager,
                getMissingMessagingPermissions(messager),
                PERMISSIONS_REQUEST);
    }

    /**
     * Queues the caller's own GalleryTask instance, which is what getGalleryTask later returns.
     */
    public void requestExternalStorageRead(Messager messager, GalleryTask galleryTask) {
        mPendingTasks.add(galleryTask);

        ActivityCompat.requestPermissions(messager,
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                PERMISSIONS_REQUEST);
    }

    /**
     * Queues the caller's own SaveMmsTask instance, which is what getSaveMmsTask later returns.
     */
    public void requestExternalStorageWrite(Messager messager, SaveMmsTask saveMmsTask) {
        mPendingTasks.add(saveMmsTask);

        ActivityCompat.requestPermissions(messager,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                PERMISSIONS_REQUEST);
    }

    public void requestCameraPermission(Messager messager) {
        mPendingTasks.add(new CameraTask());

        ActivityCompat.requestPermissions(messager,
                new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                PERMISSIONS_REQUEST);
    }

    /**
     * Checks the six permissions of hasMessagingPermission plus READ_CONTACTS and adds each one
     * not granted in this fixed order; e.g. with only SEND_SMS and READ_SMS missing, the result is
     * {SEND_SMS, READ_SMS}.
     */
    private String[] getMissingMessagingPermissions(Context context) {
        ArrayList<String> neededPermissions = new ArrayList<>();

        if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            neededPermissions.add(android.Manifest.permission.READ_PHONE_STATE);
        }

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS)
                != PackageManager.PERMISSION_GRANTED) {
            neededPermissions.add(Manifest.permission.READ_CONTACTS);
        }

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.SEND_SMS)
                != PackageManager.PERMISSION_GRANTED) {
            neededPermissions.add(Manifest.permission.SEND_SMS);
        }

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_SMS)
                != PackageManager.PERMISSION_GRANTED) {
            neededPermissions.add(Manifest.permission.READ_SMS);
        }

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECEIVE_SMS)
                != PackageManager.PERMISSION_GRANTED) {
            neededPermissions.add(Manifest.permission.RECEIVE_SMS);
        }

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECEIVE_WAP_PUSH)
                != PackageManager.PERMISSION_GRANTED) {
            neededPermissions.add(Manifest.permission.RECEIVE_WAP_PUSH);
        }

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECEIVE_MMS)
                != PackageManager.PERMISSION_GRANTED) {
            neededPermissions.add(Manifest.permission.RECEIVE_MMS);
        }

        // Sized exactly to the list, so toArray fills this array in place.
        String[] stringArray = new String[neededPermissions.size()];
        neededPermissions.toArray(stringArray);
        return stringArray;
    }


}
