/*
 * Stateless static helpers used across the ad SDK. Size helpers convert between dips and pixels
 * with the display density and round half up. Resource readers turn streams into UTF-8 text and
 * differ in what they return on failure. Settings helpers read the application's meta-data bundle
 * anew on each call. Mediation helpers resolve a partner keyword through fallbacks and map SDK
 * errors to Google ad error codes, and the local notification pair schedules an alarm whose
 * broadcast the nested receiver turns into a notification.
 */
package com.garrotor.advert.internal;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.Html;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.google.android.gms.ads.AdRequest;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Helpers of the ad SDK: screen metrics, resources and assets, permissions, the SDK settings
 * given as meta-data of the application, and local notifications.
 */
public class Utils {

	/**
	 * Date format of the local notifications scheduled by an ad, e.g. 2016-05-23T14:30:00+0200.
	 */
	private static final String[] localNotificationDateFormats = {"yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd'T'HH:mmZ", "yyyy-MM-dd HH:mm:ss"};

	/**
	 * Location precision sent by the SDK: coordinates are rounded to 3 decimals (about 100 m).
	 */
	private static final double fuzzFactor = 1000d;

	/**
	 * Action and extra of the broadcast that scheduleLocalNotification sets up and
	 * LocalNotificationReceiver reads.
	 */
	private static final String ACTION_LOCAL_NOTIFICATION = "com.garrotor.advert.LOCAL_NOTIFICATION";
	private static final String EXTRA_NOTIFICATION_TEXT = "com.garrotor.advert.NOTIFICATION_TEXT";

	private Utils() {
	}

	public static int dipFromPix(Context context, int pix) {
		float density = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds positive values to the nearest whole number: 131 px
		// at density 2.625 is 49.9 + 0.5, giving 50 dip.
		return (int) (pix / density + 0.5f);
	}

	public static int pixFromDip(Context context, int dip) {
		float density = context.getResources().getDisplayMetrics().density;
		// Same rounding: 50 dip at density 2.625 is 131.25 + 0.5, giving 131 px.
		return (int) (dip * density + 0.5f);
	}

	/**
	 * @return the size of the screen in pixels
	 */
	public static Point getScreenSize(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// The full display size from the resources' metrics, not the part a window may use.
		return new Point(metrics.widthPixels, metrics.heightPixels);
	}

	/**
	 * @return the part of the screen an app window can use, in pixels: the window's visible frame
	 * for an activity, the whole screen otherwise
	 */
	public static Rect getVisibleArea(Context context) {
		Rect rect = new Rect();
		if (context instanceof Activity && ((Activity) context).getWindow() != null) {
			((Activity) context).getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
		}
		// An activity not yet laid out, or any context that is not an activity, yields an empty
		// frame, and the whole screen is used instead.
		if (rect.width() <= 0 || rect.height() <= 0) {
			Point size = getScreenSize(context);
			rect.set(0, 0, size.x, size.y);
		}
		return rect;
	}

	public static boolean isTablet(Context context) {
		// Large and extra-large screen layouts both count as tablets.
		return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
				>= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	public static boolean isLandscape(Context context) {
		return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	public static boolean isMultiWindowMode(Activity activity) {
		// Multi-window mode exists from API 24 on; earlier, or with no activity, the result is
		// false.
		return activity != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && activity.isInMultiWindowMode();
	}

	public static String getCurrentUserAgent() {
		String agent = System.getProperty("http.agent");
		// An empty string when the system property is unset.
		return agent != null ? agent : "";
	}

	public static boolean checkPermission(Context context, String permission) {
		try {
			// Any exception counts as not granted.
			return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
		} catch (Exception e) {
			return false;
		}
	}

	public static boolean isIntentAvailable(Context context, Intent intent) {
		// True only when some activity resolves the intent with the default category.
		return context != null && intent != null
				&& !context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
	}

	public static boolean isValidValue(String value, String[] validValues) {
		// A case-sensitive exact match; null is never valid.
		if (value == null) {
			return false;
		}
		for (String valid : validValues) {
			if (valid.equals(value)) {
				return true;
			}
		}
		return false;
	}

	public static String convertStreamToString(InputStream stream) throws IOException {
		// Reads 4096 chars at a time until the end. The stream is not closed here; callers close
		// it.
		BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
		StringBuilder builder = new StringBuilder();
		char[] buffer = new char[4096];
		int read;
		while ((read = reader.read(buffer)) != -1) {
			builder.append(buffer, 0, read);
		}
		return builder.toString();
	}

	/**
	 * @return the text of a raw resource, or "" if it cannot be read
	 */
	public static String loadTemplate(Context context, int rawResId) {
		// Unlike readAsset, a failure gives an empty string and logs an error, so callers can use
		// the result without a null check.
		InputStream stream = null;
		try {
			stream = context.getResources().openRawResource(rawResId);
			return convertStreamToString(stream);
		} catch (Exception e) {
			Logger.logError("Cannot load template: " + e.getMessage());
			return "";
		} finally {
			closeQuietly(stream);
		}
	}

	/**
	 * @return the text of an asset, or null if there is none
	 */
	public static String readAsset(Context context, String name) {
		InputStream stream = null;
		try {
			stream = context.getAssets().open(name);
			return convertStreamToString(stream);
		} catch (Exception e) {
			Logger.logDebug("No asset " + name);
			return null;
		} finally {
			closeQuietly(stream);
		}
	}

	/**
	 * @return the text of a resource packed with the SDK classes, or null if there is none
	 */
	public static String readResource(String name) {
		InputStream stream = null;
		try {
			stream = Utils.class.getClassLoader().getResourceAsStream(name);
			// getResourceAsStream gives null for a missing resource, which is returned as null
			// rather than thrown.
			return stream == null ? null : convertStreamToString(stream);
		} catch (Exception e) {
			return null;
		} finally {
			closeQuietly(stream);
		}
	}

	private static void closeQuietly(InputStream stream) {
		if (stream != null) {
			try {
				// A failure to close is ignored, since the text has already been read or the read
				// has failed.
				stream.close();
			} catch (IOException ignored) {
			}
		}
	}

	@SuppressWarnings("deprecation")
	public static Spanned fromHtml(String html) {
		// null becomes empty text; from API 24 on, the legacy mode keeps the older parsing.
		String text = html != null ? html : "";
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			return Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY);
		}
		return Html.fromHtml(text);
	}

	public static File getFilesDir(Context context) {
		return context.getFilesDir();
	}

	/**
	 * SDK settings are given by the app as meta-data of its application element.
	 */
	private static Bundle getMetaData(Context context) {
		try {
			// Read from the package manager on every call; a failure or an app without meta-data
			// gives null.
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			return info.metaData;
		} catch (Exception e) {
			return null;
		}
	}

	public static boolean getBoolean(Context context, String key, boolean defaultValue) {
		Bundle metaData = getMetaData(context);
		// The default applies both when the key is absent and when there is no bundle.
		return metaData != null && metaData.containsKey(key) ? metaData.getBoolean(key, defaultValue) : defaultValue;
	}

	public static String getString(Context context, String key) {
		Bundle metaData = getMetaData(context);
		// Any value type is turned into text, e.g. integer meta-data 5 becomes "5".
		Object value = metaData != null ? metaData.get(key) : null;
		return value != null ? String.valueOf(value) : null;
	}

	/**
	 * @return the partner keyword a mediation adapter uses when the mediation setup gives none:
	 * the one of the extras, else the one the app gives as meta-data
	 */
	public static String getPartnerKeyword(Context context, String adapterName, com.garrotor.advert.mediation.DFPExtras extras) {
		// An empty keyword counts as missing at each step; the result may still be null or empty,
		// and a warning is logged then.
		String keyword = extras != null ? extras.getPartnerKeyword() : null;
		if (keyword == null || keyword.length() == 0) {
			keyword = getString(context, "verve_sdk_partner_keyword");
		}
		if (keyword == null || keyword.length() == 0) {
			Logger.logWarning(adapterName + " - no partner keyword");
		}
		return keyword;
	}

	/**
	 * @return the server parameters of a MoPub custom event as a map the adapter may read and
	 * keep: a copy, empty when there are none
	 */
	public static Map<String, String> getServerParams(Map<String, String> serverExtras) {
		return serverExtras != null ? new HashMap<String, String>(serverExtras) : new HashMap<String, String>();
	}

	/**
	 * @return the partner keyword a MoPub adapter uses: the "ad_keyword" server parameter, else
	 * the one of the extras, else the one the app gives as meta-data
	 */
	public static String getPartnerKeyword(Context context, String adapterName, Map<String, String> params, com.garrotor.advert.mediation.VerveExtras extras) {
		// The server parameter comes first, then the extras, then meta-data: an empty "ad_keyword"
		// with extras giving "k" returns "k".
		String keyword = params != null ? params.get("ad_keyword") : null;
		if (keyword == null || keyword.length() == 0) {
			keyword = extras != null ? extras.getPartnerKeyword() : null;
		}
		if (keyword == null || keyword.length() == 0) {
			keyword = getString(context, "verve_sdk_partner_keyword");
		}
		if (keyword == null || keyword.length() == 0) {
			Logger.logWarning(adapterName + " - no partner keyword");
		}
		return keyword;
	}

	/**
	 * @return the Google mediation error code of an ad error: 1 invalid request, 2 network error,
	 * 0 internal error for the others
	 */
	public static int getErrorCode(com.garrotor.advert.AdError error) {
		if (error == null) {
			return AdRequest.ERROR_CODE_INTERNAL_ERROR;
		}
		// CANCELED, BAD_RESPONSE and every other kind map to the internal error code.
		switch (error.getError()) {
			case INVALID_REQUEST:
				return AdRequest.ERROR_CODE_INVALID_REQUEST;
			case NETWORK_ERROR:
				return AdRequest.ERROR_CODE_NETWORK_ERROR;
			default:
				return AdRequest.ERROR_CODE_INTERNAL_ERROR;
		}
	}

	/**
	 * Gimbal's place monitoring runs from API 18 on (it needs Bluetooth LE).
	 */
	public static boolean isGimbalSupported() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
	}

	/**
	 * @return a copy of the location rounded to the precision the SDK sends, or null for null
	 */
	public static Location getFuzzedLocation(Location location) {
		if (location == null) {
			return null;
		}
		// A copy, so the caller's location keeps full precision: latitude 12.34567 times 1000 is
		// 12345.67, which rounds to 12346 and gives 12.346.
		Location fuzzed = new Location(location);
		fuzzed.setLatitude(Math.round(location.getLatitude() * fuzzFactor) / fuzzFactor);
		fuzzed.setLongitude(Math.round(location.getLongitude() * fuzzFactor) / fuzzFactor);
		return fuzzed;
	}

	/**
	 * @return true when only a coarse location can be had (no fine permission) or the device saves
	 * power, so location requests should not be throttled by the configured interval
	 */
	public static boolean isCoarseOrPowerSave(Context context) {
		// Without the fine permission the result is true, before the power manager is asked.
		if (!checkPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
			return true;
		}
		PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		// Power save mode is read only from API 21 on; earlier, the result is false.
		return powerManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && powerManager.isPowerSaveMode();
	}

	public static boolean isLocationsEnabled(Context context) {
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (locationManager == null) {
			return false;
		}
		try {
			// Either the GPS or the network provider is enough; an exception from the manager
			// counts as disabled.
			return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
					|| locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * @return the date of a local notification, or null when missing or not parseable
	 */
	public static Date parseLocalNotificationDate(String date) {
		if (date == null || date.length() == 0) {
			return null;
		}
		// Formats are tried in order and the first that parses wins. Each try makes its own
		// SimpleDateFormat, which is not thread-safe, and the US locale keeps parsing independent
		// of the device language.
		for (String format : localNotificationDateFormats) {
			try {
				return new SimpleDateFormat(format, Locale.US).parse(date);
			} catch (ParseException ignored) {
			}
		}
		return null;
	}

	/**
	 * Shows the text as a notification at the given date.
	 */
	public static void scheduleLocalNotification(Context context, String text, Date date) {
		Intent intent = new Intent(context, LocalNotificationReceiver.class);
		intent.setAction(ACTION_LOCAL_NOTIFICATION);
		intent.putExtra(EXTRA_NOTIFICATION_TEXT, text);
		// The request code is the date in whole seconds: getTime() of 5,000 ms gives 5. Two
		// notifications for the same second share one PendingIntent, and FLAG_UPDATE_CURRENT makes
		// the later text replace the earlier.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, (int) (date.getTime() / 1000), intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// RTC_WAKEUP takes wall-clock milliseconds and wakes the device; set lets the system
		// deliver the alarm late when it batches alarms.
		alarmManager.set(AlarmManager.RTC_WAKEUP, date.getTime(), pendingIntent);
	}

	/**
	 * Shows the local notifications an ad scheduled.
	 */
	public static class LocalNotificationReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String text = intent.getStringExtra(EXTRA_NOTIFICATION_TEXT);
			// A broadcast without the text shows nothing.
			if (text == null) {
				return;
			}
			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			// From API 26 the channel must exist before a notification can be posted on it.
			SdkUtils.prepareNotificationChannel(context, notificationManager);
			Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
					? new Notification.Builder(context, SdkUtils.NOTIFICATION_CHANNEL_ID)
					: new Notification.Builder(context);
			builder.setSmallIcon(context.getApplicationInfo().icon)
					.setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
					.setContentText(text)
					.setAutoCancel(true);
			// The id is the text's hash, so a notification with the same text replaces one still
			// shown.
			notificationManager.notify(text.hashCode(), builder.build());
		}
	}
}
