/*
 * Loads a text-array resource, converts each entry to a plain String and wraps the result in the
 * app's ArrayAdapter with the given item layout.
 */
package com.project.materialmessaging.utils;

import android.content.Context;

import com.project.materialmessaging.classes.ArrayAdapter;

/**
 * Builds the app's ArrayAdapter from a string-array resource.
 */
public class ArrayAdapterBuilder {

    public static ArrayAdapter createFromResource(Context context, int arrayResId, int layoutResId) {
        CharSequence[] texts = context.getResources().getTextArray(arrayResId);
        String[] items = new String[texts.length];
        for (int i = 0; i < texts.length; i++) {
            // toString drops any styling spans the resource text carries, leaving only its
            // characters.
            items[i] = texts[i].toString();
        }
        return new ArrayAdapter(context, layoutResId, items);
    }
}
