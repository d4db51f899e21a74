package com.garrotor.advert;

import android.content.Context;
import android.content.SharedPreferences;

import com.garrotor.advert.configuration.Configuration;

/**
 * The SDK's settings: whether the SDK runs at all, which ad server ads are requested from, and
 * whether the SDK asks for the storage permission itself.
 */
public class VerveAdSDK {

	/**
	 * Where ads are requested unless the app sets another ad server.
	 */
	public static final String DEFAULT_AD_SERVER_URL = "https://adcel.adsdk.example/adcel";

	/**
	 * Where ad attribution events (geofence and beacon transitions) are posted unless the app sets
	 * another server.
	 */
	public static final String DEFAULT_ATTRIBUTION_SERVER_URL = "https://attribution.adsdk.example/events";

	private static final String PREFS_NAME = "verveapi";
	private static final String KEY_SDK_ON = "sdk_on";
	private static final String CONFIG_PREFS_NAME = "ConfigurationRequest.Settings";
	private static final String CONFIG_PREFS_KEY = "ConfigurationRequest.Settings.Key";

	/**
	 * Created lazily under the class lock. The urls and permission flag live only in memory and
	 * reset to defaults on a new process, unlike the on/off switch.
	 */
	private static VerveAdSDK instance;

	private String adServerUrl = DEFAULT_AD_SERVER_URL;
	private String attributionServerUrl = DEFAULT_ATTRIBUTION_SERVER_URL;
	private String configurationServerUrl = null;
	private boolean handleStoragePermission = true;

	private VerveAdSDK() {
	}

	public static synchronized VerveAdSDK instance() {
		if (instance == null) {
			instance = new VerveAdSDK();
		}
		return instance;
	}

	/**
	 * @return false once the app turned the SDK off (see {@link #setOn(Context, boolean)})
	 */
	public static boolean isOn(Context context) {
		// On until setOn(false) is stored; the value survives restarts in private preferences.
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(KEY_SDK_ON, true);
	}

	public static void setOn(Context context, boolean on) {
		// apply() writes to disk later, but isOn in the same process sees the new value at once.
		context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean(KEY_SDK_ON, on).apply();
	}

	public synchronized String getAdServerUrl() {
		return adServerUrl;
	}

	/**
	 * Sets the url ads are requested from; null or empty goes back to the default ad server.
	 */
	public synchronized void setAdServerUrl(String adServerUrl) {
		// An empty string counts as unset, so the url is never null or empty.
		this.adServerUrl = adServerUrl == null || adServerUrl.length() == 0 ? DEFAULT_AD_SERVER_URL : adServerUrl;
	}

	public synchronized String getAttributionServerUrl() {
		return attributionServerUrl;
	}

	/**
	 * Sets the url attribution events are posted to; null or empty goes back to the default.
	 */
	public synchronized void setAttributionServerUrl(String attributionServerUrl) {
		this.attributionServerUrl = attributionServerUrl == null || attributionServerUrl.length() == 0
				? DEFAULT_ATTRIBUTION_SERVER_URL : attributionServerUrl;
	}

	/**
	 * @return the url the SDK configuration is fetched from, null for the configuration server of
	 * ConfigurationRequest
	 */
	public synchronized String getConfigurationServerUrl() {
		return configurationServerUrl;
	}

	public synchronized void setConfigurationServerUrl(String configurationServerUrl) {
		// Empty becomes null here, not a default url, so null means the ConfigurationRequest
		// server.
		this.configurationServerUrl = configurationServerUrl == null || configurationServerUrl.length() == 0 ? null : configurationServerUrl;
	}

	/**
	 * @return whether the SDK may ask the user for the storage permission when an ad saves a
	 * picture
	 */
	public boolean handleStoragePermission() {
		return handleStoragePermission;
	}

	public void setHandleStoragePermission(boolean handleStoragePermission) {
		this.handleStoragePermission = handleStoragePermission;
	}

	/**
	 * @return the last configuration received from the configuration server, or null if none was
	 * received yet. Read by the web views through reflection.
	 */
	private static Configuration gopzzs(Context context) {
		// Private and never called here; the reflective lookup depends on this name and signature,
		// so renaming or changing parameters breaks it.
		SharedPreferences prefs = context.getSharedPreferences(CONFIG_PREFS_NAME, Context.MODE_PRIVATE);
		// Null when nothing was stored yet, so no parsing is attempted.
		String json = prefs.getString(CONFIG_PREFS_KEY, null);
		return json != null ? Configuration.fromJson(json) : null;
	}
}
