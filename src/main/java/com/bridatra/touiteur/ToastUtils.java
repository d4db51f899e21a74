/*
 * Shows a short or long message. It uses a snackbar on a TouiteurActivity that has one, and a
 * toast through a shared helper otherwise. Both lengths follow the same steps: a resource id
 * resolves to text, one trailing period is dropped, and the snackbar work is posted through the UI
 * handler.
 */
package com.bridatra.touiteur;

import android.content.Context;
import android.widget.Toast;


/**
 * Utils for toasts
 */
public final class ToastUtils {

    public static void showShortToast(Context context, int messageId) {
        // A null context falls back to the application context, which is needed to read the string
        // resource.
        if (context==null) {
            context = Touiteur.appContext;
        }
        showShortToast(context, context.getResources().getString(messageId));
    }

    public static void showShortToast(Context context, final CharSequence message) {
        // Only messages longer than one character lose a final period, so "Saved." becomes "Saved"
        // while "." stays as it is.
        CharSequence text = (message.length()>1 && message.charAt(message.length()-1)=='.') ? message.subSequence(0, message.length()-1) : message;
        if (context instanceof TouiteurActivity) {
            final TouiteurActivity host = (TouiteurActivity) context;
            // Snackbar work runs on the UI thread; if the host has no snackbar or is finishing, it
            // falls back to a toast on the base context, which is not a TouiteurActivity.
            Touiteur.uiHandler.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (host.snackBar != null && !host.isFinishing()) {
                        host.snackBar.setSnackBarClickable(true);
                        // Short messages pass 2000 to the snackbar, against 5000 in showLongToast.
                        host.snackBar.show(text.toString(), (short) 2000);
                    } else {
                        showShortToast(host.getBaseContext(), text);
                    }
                }
            });
        } else {
            // Short toasts use the toast_plume drawable with LENGTH_SHORT, while long ones go
            // through showDefault instead.
            com.bridatra.ToastUtils.show(context == null ? Touiteur.appContext : context, text, Toast.LENGTH_SHORT,
                    R.drawable.toast_plume);
        }
    }

    public static void showLongToast(Context context, int messageId) {
        if (context==null) {
            context = Touiteur.appContext;
        }
        showLongToast(context, context.getResources().getString(messageId));
    }

    public static void showLongToast(Context context, final CharSequence message) {
        CharSequence text = (message.length()>1 && message.charAt(message.length()-1)=='.') ? message.subSequence(0, message.length()-1) : message;
        if (context instanceof TouiteurActivity) {
            final TouiteurActivity host = (TouiteurActivity) context;
            Touiteur.uiHandler.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (host.snackBar != null && !host.isFinishing()) {
                        host.snackBar.setSnackBarClickable(true);
                        host.snackBar.show(text.toString(), (short) 5000);
                    } else {
                        showLongToast(host.getBaseContext(), text);
                    }
                }
            });
        } else {
            com.bridatra.ToastUtils.showDefault(context == null ? Touiteur.appContext : context, text);
        }
    }
}
