package com.project.materialmessaging.listeners;

/**
 * Told by Messager when its navigation drawer opens or closes.
 */
public interface DrawerListener {
    void onDrawerClosed();

    void onDrawerOpened();
}
