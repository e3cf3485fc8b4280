/*
 * Stand-in for Splunk MINT's crash reporter, which no registry serves: the app only hands it the
 * exceptions it catches, and this stand-in writes them to the log.
 */
package com.splunk.mint;

import android.util.Log;

public final class Mint {
    private Mint() {}

    public static void logException(Exception e) {
        Log.e("Mint", "Logged exception", e);
    }
}
