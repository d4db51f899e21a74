/*
 * Static helpers for two dialogs, each of which reports the user's choice through a small listener
 * interface. The confirmation dialog is built and shown in one call. The progress dialog is only
 * built and returned, so the caller shows it, updates it and dismisses it.
 */
package com.garrotor.advert.internal.mraidtools;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Dialogs shown by the MRAID and VRVSDK tools: a yes/no confirmation and a cancellable progress.
 */
public class Dialogs {

    public interface ConfirmationDialogListener {
        void onConfirmed();

        void onCancel();
    }

    public interface ProgressDialogListener {
        void onCancel();
    }

    private Dialogs() {
    }

    /**
     * Shows a dialog with the message and two buttons. Dismissing it counts as cancel.
     */
    public static void showConfirmationDialog(Context context, final ConfirmationDialogListener listener, String message, String yes, String no) {
        // A button click dismisses the dialog rather than cancelling it. After the no button, the
        // cancel listener therefore does not fire a second onCancel, and each choice reaches the
        // listener exactly once.
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onConfirmed();
                    }
                })
                .setNegativeButton(no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onCancel();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        listener.onCancel();
                    }
                })
                .show();
    }

    /**
     * Creates (without showing) a horizontal progress dialog with a cancel button.
     */
    public static ProgressDialog createProgressDialog(Context context, final ProgressDialogListener listener, String message, String cancel) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setMessage(message);
        // The bar starts indeterminate, so it animates without a value until the caller switches
        // it to a determinate value.
        dialog.setIndeterminate(true);
        dialog.setCancelable(true);
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                // Cancelling instead of dismissing routes the button through the cancel listener
                // below, so the button and the back key reach the same onCancel.
                d.cancel();
            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                listener.onCancel();
            }
        });
        // The dialog is returned unshown; the caller must call show.
        return dialog;
    }
}
