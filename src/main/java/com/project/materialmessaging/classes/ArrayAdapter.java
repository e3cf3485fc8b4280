package com.project.materialmessaging.classes;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.project.materialmessaging.managers.TypefaceManager;

/**
 * A string adapter for spinners and popup lists whose rows use the font chosen in settings. The
 * same row layout serves the closed spinner and its drop-down.
 */
public class ArrayAdapter extends android.widget.ArrayAdapter<String> {

    public ArrayAdapter(Context context, int resource, String[] objects) {
        super(context, resource, objects);
        setDropDownViewResource(resource);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return applyTypeface(super.getView(position, convertView, parent));
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return applyTypeface(super.getDropDownView(position, convertView, parent));
    }

    private static View applyTypeface(View view) {
        if (view instanceof TextView) {
            ((TextView) view).setTypeface(TypefaceManager.sInstance.getSelectedTypeface());
        }
        return view;
    }
}
