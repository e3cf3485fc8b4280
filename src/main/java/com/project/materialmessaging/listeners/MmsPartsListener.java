package com.project.materialmessaging.listeners;

import java.util.ArrayList;

/**
 * Receives, on the main thread, the parts of one MMS (a list of ThreadCache.MmsPart).
 */
public interface MmsPartsListener {
    void onMmsPartsRetrieved(ArrayList parts);
}
