/*
 * Builds a themed dialog builder preset with the platform's standard alert title and alert icon,
 * for callers to finish and show.
 */
package com.bridatra.touiteur;

import android.content.Context;

import com.bridatra.ThemedDialogs;
import com.bridatra.ThemedDialogs.ThemedDialogBuilder;

public final class AlertDialogHelper {
    public static ThemedDialogs.ThemedDialogBuilder createAlertDialog(Context activity) {
    	ThemedDialogs.ThemedDialogBuilder builder=ThemedDialogs.create(activity);
    	builder.setTitle(android.R.string.dialog_alert_title);
    	builder.setIcon(android.R.drawable.ic_dialog_alert);
    	return builder;
    }
}
