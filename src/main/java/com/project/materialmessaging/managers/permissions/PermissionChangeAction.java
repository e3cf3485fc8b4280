package com.project.materialmessaging.managers.permissions;

/**
 * What a screen does once a permission it waited for is granted. The nested runnables of the
 * tasks extend it, so every task checks its callback the same way.
 */
public interface PermissionChangeAction {
    void isRelevant();
}
