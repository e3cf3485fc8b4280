/*
 * Permission action that starts the fragment's camera capture when isRelevant is called.
 */
package com.project.materialmessaging.fragments;

import com.project.materialmessaging.managers.permissions.PermissionChangeAction;

class RequestCameraAction implements PermissionChangeAction {
    
    final ThreadFragment fragment;

    RequestCameraAction(ThreadFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void isRelevant() {
        fragment.requestCameraShot();
    }
}
