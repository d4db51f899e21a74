/*
 * Static helpers of the background part. They check whether the system lets the app run background
 * work and whether it holds a location permission. They also set up the notification channel and
 * alert defaults used by local notifications, and read settings from the application's meta-data.
 */
package com.garrotor.advert.internal;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.garrotor.advert.permissions.PermissionHelper;

/**
 * SDK-wide checks and helpers of the background (attribution) part.
 */
public final class SdkUtils {

	/**
	 * Shared with Utils.LocalNotificationReceiver, which posts on this channel from API 26 on.
	 */
	public static final String NOTIFICATION_CHANNEL_ID = "verve_adsdk_channel_id";
	private static final String NOTIFICATION_CHANNEL_NAME = "Ads";

	private SdkUtils() {
	}

	/**
	 * @return true when the user restricted the app's background work, so the SDK's service may not
	 * be started
	 */
	public static boolean isServiceRestricted(Context context) {
		// Before API 28 there is no background restriction, so the result is false; a missing
		// ActivityManager also gives false.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			return activityManager != null && activityManager.isBackgroundRestricted();
		}
		return false;
	}

	/**
	 * @return whether the SDK may use the device location (the app holds a location permission)
	 */
	public static boolean isLocationAllowed(Context context) {
		return PermissionHelper.hasLocationPermission(context);
	}

	/**
	 * Creates the SDK's notification channel where the system has channels.
	 */
	public static void prepareNotificationChannel(Context context, NotificationManager notificationManager) {
		// Created only when absent, so calling this before every notification is cheap; below API
		// 26 nothing happens.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager.getNotificationChannel(NOTIFICATION_CHANNEL_ID) == null) {
			NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_NAME,
					NotificationManager.IMPORTANCE_DEFAULT);
			notificationManager.createNotificationChannel(channel);
		}
	}

	/**
	 * Makes the notification sound, and vibrate when the app may.
	 */
	public static void applyNotificationAlert(Context context, Notification notification) {
		// Flags are OR-ed in, so defaults already set on the notification stay.
		notification.defaults |= Notification.DEFAULT_SOUND;
		if (PermissionHelper.checkPermission(context, "android.permission.VIBRATE")) {
			notification.defaults |= Notification.DEFAULT_VIBRATE;
		}
	}

	/**
	 * @return an SDK setting the app gives as meta-data of its application element, or null
	 */
	public static String getConfigValue(Context context, String key) {
		// Delegates to Utils.getString, which turns any meta-data value into a string, numbers and
		// booleans included.
		return Utils.getString(context, key);
	}
}
