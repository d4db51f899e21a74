/*
 * Assigns a bitmap as a notification's large icon through its largeIcon field.
 */
package com.bridatra.touiteur;

import android.app.Notification;
import android.graphics.Bitmap;

public class ApiLevel11 {

	public static void setLargeIcon(Notification notif, Bitmap iconbmp) throws VerifyError {
		notif.largeIcon = iconbmp;
	}
}
