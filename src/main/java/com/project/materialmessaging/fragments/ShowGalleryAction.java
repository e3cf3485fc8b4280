/*
 * Permission action that opens the fragment's gallery when isRelevant is called.
 */
package com.project.materialmessaging.fragments;

import com.project.materialmessaging.managers.permissions.PermissionChangeAction;

class ShowGalleryAction implements PermissionChangeAction {
    
    final ThreadFragment fragment;

    ShowGalleryAction(ThreadFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void isRelevant() {
        fragment.showGallery();
    }
}
