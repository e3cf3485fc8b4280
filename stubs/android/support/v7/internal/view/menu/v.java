/*
 * Stand-in for an obfuscated internal class of an old appcompat build that appcompat 23 lacks:
 * BaseActivity reaches its static ITEM_LAYOUT field by reflection to set the overflow item layout.
 */
package android.support.v7.internal.view.menu;

public class v {
    static int ITEM_LAYOUT;
}
