package com.bridatra.touiteur;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.bridatra.touiteur.log.PlumeLog;

/**
 * Helpers of the app: settings, network state, premium state, colors and links.
 */
public final class TouiteurUtils {

	public static final int DEFAULT_DARK_COLOR = AppUtils.colorDark;

	private TouiteurUtils() {
	}

	/**
	 * The logs are written to a file in the debuggable builds.
	 */
	public static boolean isLoggingEnabled() {
		return Touiteur.appContext != null
				&& (Touiteur.appContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	public static boolean isPremiumInstalled() {
		return AppUtils.isPremium();
	}

	public static boolean hasPremiumFeatures(Context context) {
		return AppUtils.isPremium();
	}

	/**
	 * @return true when no ad is shown
	 */
	public static boolean hideAds() {
		return AppUtils.shouldShowAds();
	}

	public static SharedPreferences getPrefs() {
		return getPrefs(Touiteur.appContext);
	}

	public static SharedPreferences getPrefs(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context == null ? Touiteur.appContext : context);
	}

	public static boolean isNetworkAvailable() {
		return AppUtils.hasNetworkConnection();
	}

	public static boolean isNetworkAvailable(Object logger) {
		return AppUtils.hasNetworkConnection();
	}

	public static boolean isNetworkAvailable(Context context, Object logger) {
		return AppUtils.hasNetworkConnection();
	}

	public static int getDeviceDPI() {
		return AppUtils.getDensityDpi();
	}

	/**
	 * Adds the amount to each channel, up to white.
	 */
	public static int GenerateLightColor(int color, int amount) {
		return Color.rgb(Math.min(255, Color.red(color) + amount), Math.min(255, Color.green(color) + amount),
				Math.min(255, Color.blue(color) + amount));
	}

	public static int generateLighterColor(int color, int amount) {
		return GenerateLightColor(color, amount);
	}

	/**
	 * Takes the amount from each channel, down to black.
	 */
	public static int GenerateDarkColor(int color, int amount) {
		return Color.rgb(Math.max(0, Color.red(color) - amount), Math.max(0, Color.green(color) - amount),
				Math.max(0, Color.blue(color) - amount));
	}

	/**
	 * Raises each channel to at least the minimum.
	 */
	public static int GenerateLightColorWithMin(int color, int min) {
		return Color.rgb(Math.max(min, Color.red(color)), Math.max(min, Color.green(color)), Math.max(min, Color.blue(color)));
	}

	public static int generateLightColorWithMin(int color, int min) {
		return GenerateLightColorWithMin(color, min);
	}

	public static String getBrowsableUrl(String url) {
		return UrlHandler.getBrowsableUrl(url);
	}

	/**
	 * Opens the link in a browser.
	 */
	public static void browseURL(Context context, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getBrowsableUrl(url)));
		if (!(context instanceof android.app.Activity))
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			PlumeLog.logError(TouiteurUtils.class, "no browser for " + url, e);
		}
	}
}
