/*
 * Runnable that shows a dialog titled with the pro string and carrying the MMS-over-Wi-Fi pro
 * message.
 */
package com.project.materialmessaging.fragments;

import android.app.AlertDialog;

import com.project.materialmessaging.R;
import com.project.materialmessaging.utils.DialogUtils;

class MmsOverWifiDialogRunnable implements Runnable {
    final MmsOverWifiListener outer;

    MmsOverWifiDialogRunnable(MmsOverWifiListener outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        AlertDialog.Builder builder = new AlertDialog.Builder(outer.fragment.mContext, R.style.MatteBlackAlertDialog);
        builder.setTitle(R.string.pro);
        builder.setMessage(R.string.mms_over_wifi_pro_message);
        // A null click listener means OK only dismisses the dialog; no preference is changed here.
        builder.setPositiveButton(android.R.string.ok, null);
        DialogUtils.createShow(builder);
    }
}
