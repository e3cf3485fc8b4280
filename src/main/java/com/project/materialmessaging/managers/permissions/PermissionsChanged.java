package com.project.materialmessaging.managers.permissions;

/**
 * Sticky EventBus event that Messager posts from onRequestPermissionsResult. Each subscriber asks
 * the queued tasks whether the change concerns them; the last task handled removes the event.
 */
public class PermissionsChanged {
}
