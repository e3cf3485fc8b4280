package com.project.materialmessaging.managers.permissions;

/**
 * Base of the tasks PermissionsManager queues while a permission request is open. The subclass
 * type tells which request a result belongs to, since every request uses the same code.
 */
public class PendingPermissionTask {
}
