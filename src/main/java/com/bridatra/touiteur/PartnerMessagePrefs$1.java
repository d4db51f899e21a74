package com.bridatra.touiteur;

import android.app.Activity;
import android.content.DialogInterface;

import com.bridatra.ThemedDialogs;

/**
 * Shows a message dialog on the given activity; the dialog cannot be dismissed by cancelling.
 */
final class PartnerMessagePrefs$1 implements Runnable {
    final PartnerMessagePrefs this0;
    final Activity val$activity;
    final String val$message;

    PartnerMessagePrefs$1(PartnerMessagePrefs partnerMessagePrefs, Activity activity, String s) {
        this0 = partnerMessagePrefs;
        val$activity = activity;
        val$message = s;
    }

    @Override
    public final void run() {
        ThemedDialogs.ThemedDialogBuilder alertDialog = AlertDialogHelper.createAlertDialog(val$activity);
        alertDialog.setMessage(val$message);
        alertDialog.setNotCancelable();
        alertDialog.setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                // Only the yes button stores that the message was shown; commit() writes
                // synchronously on the UI thread.
                PartnerMessagePrefs.getPreferences().edit().putBoolean(PartnerMessagePrefs.MESSAGE_WAS_SHOWN, true).commit();
            }
        });
        alertDialog.show();
    }
}
