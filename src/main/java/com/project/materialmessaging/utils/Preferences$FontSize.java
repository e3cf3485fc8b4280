package com.project.materialmessaging.utils;

/**
 * The text size choices under the name the older settings listener uses. The constants mirror
 * Preferences.TextSizeType, which Preferences.setFontSize(Preferences$FontSize) maps them to by
 * name, so both names store the same setting.
 */
public enum Preferences$FontSize {
    SMALL, NORMAL, LARGE, LARGEST
}
