package com.project.materialmessaging.utils;

import android.content.SharedPreferences;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Blacklisted numbers, kept normalized as a string set in the app's preferences. Messages from
 * them are dropped on arrival.
 */
public class BlacklistUtils {
    private static final String BLACKLIST = "BLACKLIST";

    private static SharedPreferences prefs() {
        return Preferences.sInstance.prefs;
    }

    /**
     * A copy: changing it does not change the stored list. Empty before Preferences is set up.
     */
    public static HashSet<String> getBlacklist() {
        if (prefs() == null) {
            return new HashSet<>();
        }
        return new HashSet<>(prefs().getStringSet(BLACKLIST, new HashSet<String>()));
    }

    public static void addToBlacklist(String number) {
        HashSet<String> blacklist = getBlacklist();
        blacklist.add(PhoneNumberUtils.normalizeNumber(number));
        prefs().edit().putStringSet(BLACKLIST, blacklist).apply();
    }

    /**
     * Removes every stored entry that is the same number, whatever its formatting.
     */
    public static void removeFromBlacklist(String number) {
        HashSet<String> blacklist = getBlacklist();
        for (String blacklisted : getBlacklist()) {
            if (sameNumber(blacklisted, number)) {
                blacklist.remove(blacklisted);
            }
        }
        prefs().edit().putStringSet(BLACKLIST, blacklist).apply();
    }

    public static boolean isBlacklisted(String number) {
        if (TextUtils.isEmpty(number)) {
            return false;
        }
        for (String blacklisted : getBlacklist()) {
            if (sameNumber(blacklisted, number)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when any of the addresses is blacklisted, so one blacklisted member drops a group
     * message.
     */
    public static boolean isBlacklisted(ArrayList<String> addresses) {
        for (String address : addresses) {
            if (isBlacklisted(address)) {
                return true;
            }
        }
        return false;
    }

    /**
     * "(555) 123-4567" and "5551234567" are equal once normalized; PhoneNumberUtils.compare also
     * matches a number with and without its country code.
     */
    private static boolean sameNumber(String blacklisted, String number) {
        String normalized = PhoneNumberUtils.normalizeNumber(number);
        return blacklisted.equals(normalized) || PhoneNumberUtils.compare(blacklisted, normalized);
    }
}
