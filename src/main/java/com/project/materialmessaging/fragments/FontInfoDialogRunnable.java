/*
 * Builds and shows a dialog that explains the font setting. The message is a custom TextView in
 * the bundled thin Roboto font, with dip-based padding and black, selectable 14sp text. The dialog
 * has a single OK button and is shown through DialogUtils.
 */
package com.project.materialmessaging.fragments;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.widget.TextView;

import com.project.materialmessaging.R;
import com.project.materialmessaging.utils.DialogUtils;
import com.project.materialmessaging.utils.ViewUtils;

class FontInfoDialogRunnable implements Runnable {
    final FontInfoClickListener outer;

    FontInfoDialogRunnable(FontInfoClickListener outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        AlertDialog.Builder builder = new AlertDialog.Builder(outer.fragment.mContext, R.style.MatteBlackAlertDialog);
        builder.setTitle(R.string.font_type);
        // The TextView is created from the builder's context, so it gets the dialog's themed
        // context rather than the fragment's.
        TextView message = new TextView(builder.getContext());
        message.setTypeface(Typeface.createFromAsset(outer.fragment.mContext.getAssets(), "roboto_thin.ttf"));
        // The padding is 24dp left and right, 18dp on top and none at the bottom, each converted
        // to pixels for the device density.
        message.setPadding(ViewUtils.dipToPixels(outer.fragment.mContext, 24), ViewUtils.dipToPixels(outer.fragment.mContext, 18), ViewUtils.dipToPixels(outer.fragment.mContext, 24), 0);
        message.setTextSize(14);
        message.setTextColor(Color.BLACK);
        message.setText(R.string.font_info);
        message.setTextIsSelectable(true);
        builder.setView(message);
        builder.setPositiveButton(android.R.string.ok, null);
        DialogUtils.createShow(builder);
    }
}
