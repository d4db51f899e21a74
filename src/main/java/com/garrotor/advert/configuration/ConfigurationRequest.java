package com.garrotor.advert.configuration;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.garrotor.advert.AdSdkLogger;
import com.garrotor.advert.adattribution.LatChecker;
import com.garrotor.advert.internal.Logger;
import com.garrotor.advert.internal.Utils;
import com.garrotor.advert.internal.WakeLockManager;
import com.garrotor.advert.payload.LatInfo;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.concurrent.RejectedExecutionException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** Fetches the SDK configuration from the server with a GET request and keeps the last
 *  received one in the shared preferences. An encrypted default configuration is embedded
 *  and used until a stored one is available.
 *
 *  @see BaseIntervalConfig
 *  @see Configuration*/
public final class ConfigurationRequest {

	/**
	 * The single shared-preferences key under which the last accepted configuration JSON is stored
	 * and compared.
	 */
	private static final String PREFS_NAME = "ConfigurationRequest.Settings";
	private static final String PREFS_KEY = "ConfigurationRequest.Settings.Key";
	private static final String DEFAULT_CONFIG_URL = "https://sdkconfig.adsdk.example/config";
	private static final String UNKNOWN_STATUS_MESSAGE = "Unknown status, status missing in response!";

	// Instance vars
	private final String partnerKeyword;
	/**
	 * Set on every requestConfiguration call, even a rejected one; the fetch task releases this id
	 * when it finishes.
	 */
	int wakeLockId;
	ConfigurationCallback callback;
	private String baseUrl = DEFAULT_CONFIG_URL;
	private String configJson;
	/**
	 * Cleared by the fetch task when it delivers its result, or by cancel(); while set, further
	 * requests are ignored.
	 */
	boolean requestInProgress;

	/** Creates a new configuration request
	 * @param partnerKeyword the partner keyword */
	public ConfigurationRequest(String partnerKeyword) {
		this.partnerKeyword = partnerKeyword;
		// The embedded default is decrypted at construction, so getDefaultConfiguration() works
		// without any network or stored data.
		configJson = loadDefaultConfigJson();
	}

	/** Creates a new configuration request
	 * @param partnerKeyword the partner keyword
	 * @param optionalBaseUrl the optional URL of the config endpoint */
	public ConfigurationRequest(String partnerKeyword, String optionalBaseUrl) {
		this(partnerKeyword);
		if (!TextUtils.isEmpty(optionalBaseUrl)) {
			baseUrl = optionalBaseUrl;
		}
	}

	/**
	 * The base URL is joined to a builder with no scheme or path, so the built part is only the
	 * "?key=value" query, e.g. base + "?partnerKeyword=...&version=3.3.4&...". A base URL that
	 * already has a query would get a second "?".
	 */
	String buildRequestUrl(Context context) {
		LatInfo latInfo = LatChecker.readLatInfo(context);
		String url = baseUrl;
		Uri.Builder uriBuilder = new Uri.Builder();
		uriBuilder //
				.appendQueryParameter(Params.PARTNER_KEY, partnerKeyword != null ? partnerKeyword : "")
				.appendQueryParameter(Params.VERSION, "3.3.4")
				.appendQueryParameter(Params.BUNDLE_ID, context.getPackageName())
				.appendQueryParameter(Params.PLATFORM, "android")
				.appendQueryParameter(Params.DEVICE_ID, latInfo != null ? latInfo.deviceId : "");
		// Missing partner keyword or LAT info become empty parameter values rather than dropping
		// the parameter.
		return url + uriBuilder.build().toString();
	}

	/** Request a configuration from the server
	 * @param context the context
	 * @param callback the configuration request callback. The callback will be called on the UI thread
	 * @param wakeLockId the wakelock id for this request */
	public void requestConfiguration(Context context, ConfigurationCallback callback, int wakeLockId) {
		// An empty partner keyword blocks the request without calling the callback.
		boolean illegalState = false;
		if (TextUtils.isEmpty(partnerKeyword)) {
			Logger.logWarning("ConfigurationRequest - cannot request configuration, Partner keyword is empty!");
			illegalState = true;
		}

		// The wakelock id is stored before the checks so the release at the end always uses the id
		// of this call.
		this.wakeLockId = wakeLockId;
		// Reentrancy guard: no second task is started while one is running.
		if (requestInProgress || illegalState) {
			AdSdkLogger.logDebug("ConfigurationRequest - Registration is already in progress !!!");
		} else {
			requestInProgress = true;
			this.callback = callback;
			try {
				ConfigurationFetchTask task = new ConfigurationFetchTask(this, context);
				// If the pool rejects the task, the callback is called synchronously on the
				// calling thread with an error result and requestInProgress stays true.
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} catch (RejectedExecutionException e) {
				Logger.logError("Cannot Execute task: " + e.getMessage());
				ConfigurationResult result = new ConfigurationResult();
				result.setCode(ConfigurationResult.CONFIGURATION_ERROR);
				result.setError(e.getMessage());
				callback.onConfigurationRequestFinished(result);
			}
		}

		// Always release the wakelock
		WakeLockManager.instance().releaseLock(wakeLockId);
	}

	/** Reads the stored configuration, <b>NEVER CALL ON THE UI THREAD!</b>
	 * @param context the context
	 * @return returns null if not configuration is stored */
	public Configuration getStoredConfiguration(Context context) {
		return readStoredConfiguration(context);
	}

	/**
	 * Decrypts the embedded default configuration; any failure, including a missing resource or
	 * bad key, falls back to the fail-safe JSON, so this never returns an exception.
	 */
	String loadDefaultConfigJson() {

		byte[] bytes = null;
		String json;

		// Part of the key material
		String resource = readDefaultResource();

		// Get the configuration
		try {
			String encrypted = "EePPUS+08Nvw4A3LwDqogTM12c9GJl2ZHkLflBGR1XHfAisVkduSrkKeRKJokYxiCxYWSdwB2s3RRkwFLT/zg46rnpvssd5KmEgqRn1v6YdnrvUFcjDIvozMNG4rUSVu3sRanXm3IJaps1b1UjJVi7tJnojeYH3ee5nInBTmY9KeceU+s/O9yI0uPDzPlvIbmTw4vRsxBoBEkaW9zea4gWu7zg0IQ4Ttp8wYgo/XraVgalJ81E2GndJ5UsRj5TjUj31wlz1eX1Qg5JFkSbgZp+H1w0qOdb36JCBiqr/DSDps672OnVFEADlDySj8x+QPtDf6pPtAMsBvMrwkH+zaKYNy4O7MVWMgslU2H1SU86Xje0tFLeke8gib+PfwLEdQP3mjeQ3jsOOQCeJPUiFnS/Jsf8+zuOnJ2wAxeV/c4wYQG/z1u1s50yeh6yHBpZrvhlSpzPP10hhzcK7PO9ve9iI6olL2wu2ZT57pzG/n878ihMSLpqR18mOxF0PeaWGMx+10c4BzurwGtzbS3Gm/slGSx7zoU6uRgP0aVg8qMeTGvXB1peRdMNbXjqNVpT+CGQ3Ca5CWA2JKlGGoxiq+V0xoBE4dXUNnvEF93OlyDMxKnoVPQWtWObfo3QLuVzmw8xzYJviQj/yW/1EA61fIVn5JQkrRvvgI3IZSKIYwv8ItDkMAR/VhwiBkby1pkaCLofXyc1KFoXAB0sSlGRx1NdMjESDsO/rZOsrnnkJzZ+Pq8qXtKJ3Z1jb1NiD4hyjUtwQmCWVQSy4+85W453knLKBhHlgt07KRFRZBvLQwF3GrlrSmI0gC85Lppv956zRHvjTqUsScfARM1qCPfyPz0kYKLGjybyD6kjwBrjGYHWcGO+AgYaVxxX4UrZCj8Zf5SZ1S83+GHRxhUo+u55xAzfXc3WnTer/B7Qj7CxbDOpzt/8Uga8sIQjJkBZ7GZIW91HYACMfaJc2QLR2RzSZt3frwIGTOQLRxcdt33VaOx3IXQXF0e4wLfR2RJPuc+CmwR6ot+Q3jjd8LgfNMp0kQPX4HolUoTrdea4r+xXClYQ9wfHt/AvJ/vu/0s3i/sj7P+4kWAPmZ9Hrv5wcMBJLoTJiTQ9EF3X89DFWdVBjnCFwCTbt0t4mD8XDi4kVkOa+b88wWuEDLgIF1OsuMicHLghqDJ/qehbN86idGUbrgHwU2TlWZ0N2VtxxzgCzyZtJCUPtjs23re3AiZvyGiwbsJpFm6/UdmANeRaroMahqiEThgfEH8hNGujpipmVgjXYa9zdbGrrp6ES+U1J2SNIRe3FKQJMzrhSEAtKfJ2tpoz++EDiNgNu6mfgJuG3qGzd1cD/Qgwxt+k0irfMftGur34z0ZktPws7qe0LhUJXMAI5oez+djyQggnte3wMLovcp2umPgJB22sttAEHQYu4DXnPCgDCTm+dyRlaga4mj4g1isSze6KHc11sthm3Ish/PC7bd78wLIj11lw838o3yPy3RzzoczIFNoYagqjFzB0M/dw/e6WF7ieUW7rFKl41pi4/e///W/ExgkwKB4f9JhC01SvipbuaUgJZn5aO6G6cxBzw3NCaPvH2D65nxL0L3NAyeb8+Lrv8o5IVTcHME+ZyZpWefuebxLM+dZ0airLCv4HBrJ6Yoi94KE9PJqEV88TjBfcUklFqXAc+VMzQbFSkLbFAx8k0NkPIy9ooGXUAN3O6GAxSAoWfsh2h5qMTbnst5weesetWDwHoT/uoAV1dV9nU+eUr6CuHfWfAEn0/aB5Db7nqn1IKP66JN6ePB4RJhMRfRzTEG5hNamJzIId35B1pMiqCUlt0ERvKHkdUICOSIB+btnUQJU07frfwh8x+JrWqYqpOPQjrDNxU1TCcJ0l0D6MjI31nKGFCbYGI5HvV+yJOkswQM3ZtXELk2aNUr6Ft47T75qQms4DHXoCYqzVt1ywmeIAvG6gbTxf4=";
			// If decoding fails, bytes stays null and the decryption step below throws and takes
			// the fail-safe path.
			bytes = Base64.decode(encrypted, Base64.CRLF);
		} catch (Exception e) {
			Logger.logError("ConfigurationRequest - getDefaultConfiguration: " + e.getMessage());
		}

		// Decrypt it
		try {
			// The key is the UTF-8 text of the decimal hashCode of the prefixed resource string,
			// for example "-123456789" as 10 bytes. copyOf pads it with zero bytes or cuts it to
			// 16, the AES-128 key length.
			byte[] key = String.valueOf(("ExampleVendor_" + resource).hashCode()).getBytes("UTF-8");
			key = Arrays.copyOf(key, 16);

			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
			// The same 16 bytes serve as key and IV, so the data must have been encrypted with
			// exactly that pairing.
			cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, new IvParameterSpec(key));
			bytes = cipher.doFinal(bytes);
			json = new String(bytes, "UTF-8");
		} catch (Throwable e) {
			AdSdkLogger.logDebug("Default Config: " + e.getMessage() + ", falling back to empty configuration!");
			json = getFailSafeConfigJson();
		}

		return json;

	}

	/**
	 * Returns a minimal configuration with an empty config set; null only if Base64 decoding
	 * itself fails.
	 */
	private String getFailSafeConfigJson() {
		String encoded = "eyJzdGF0dXMiOiB7ImNvZGUiOiAwLCJtZXNzYWdlIjogInN1Y2Nlc3MifSwiY29uZmlncyI6IHt9fQ==";
		String configJson = null;

		try {
			byte[] bytes = Base64.decode(encoded, Base64.CRLF);
			// Decoded with the platform default charset; the content is plain ASCII, so this has
			// no effect on the result.
			configJson = new String(bytes);
		} catch (Exception e) {
			Logger.logError("ConfigurationRequest - getFailSafeConfigStr: " + e.getMessage());
		}

		return configJson;
	}

	/** Returns the default configuration
	 * @return the default configuration. Hopefully not null */
	public Configuration getDefaultConfiguration() {
		// Parses whatever configJson holds, the decrypted default or the fail-safe text.
		Configuration defaultConfiguration = parseDefaultConfiguration();

		// If this didn't work try the failsafe one
		if (defaultConfiguration == null) {
			// Overwrites configJson, so later calls parse the fail-safe text directly.
			configJson = getFailSafeConfigJson();
			defaultConfiguration = parseDefaultConfiguration();
		}

		// Remember the supplemental data endpoint of this configuration
		if (defaultConfiguration != null) {
			// Static side effect: every default configuration parsed replaces the endpoint shared
			// by all SupplementalDataConfig instances.
			SupplementalDataConfig.defaultEndpoint = defaultConfiguration.getSupplementalDataConfig().getEndpoint();
		}

		return defaultConfiguration;
	}

	private Configuration parseDefaultConfiguration() {
		ConfigurationResult result = null;

		try {
			result = parseConfigStream(new ByteArrayInputStream(configJson.getBytes("UTF-8")));
		} catch (Exception e) {
			Logger.logError("ConfigurationRequest - getDefaultConfiguration: " + e.getMessage());
		}

		return result != null ? result.getConfiguration() : null;
	}

	/** Checks if there is a stored configuration
	 * @param context the context
	 * @return true if a stored configuration has been found */
	public static boolean haveStoredConfiguration(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).contains(PREFS_KEY);
	}

	/** Parses a configuration stream, closing the stream in the process
	 * @param stream the stream to parse
	 * @return the result
	 * @throws IOException */
	ConfigurationResult parseConfigStream(InputStream stream) throws IOException {
		ConfigurationResult result = new ConfigurationResult();
		BufferedReader reader = null;

		try {
			reader = new BufferedReader(new InputStreamReader(stream));
			StringBuilder builder = new StringBuilder();

			String line;
			while ((line = reader.readLine()) != null) {
				builder.append(line);
			}

			// Parse the response
			Gson gson = new Gson();
			String configStr = builder.toString();
			// The raw text is kept before parsing so it can be stored and compared even if parsing
			// fails.
			result.setConfigStr(configStr); // Store the text representation
			Configuration conf;
			try {
				conf = gson.fromJson(configStr, Configuration.class);
			} catch (JsonSyntaxException e) {
				AdSdkLogger.logError("ConfigurationRequest - JSON exception: " + e.getMessage());
				// Rethrown only to be logged; the outer catch turns it into an error result.
				throw e;
			}

			// Gson leaves missing fields null; a missing status is treated as code -1 so it cannot
			// pass as success.
			if (conf.status == null) { // Just a precaution
				conf.status = new ConfigStatusItem();
				conf.status.code = -1;
				conf.status.message = UNKNOWN_STATUS_MESSAGE;
			}

			// Handle errors
			result.setCode(ConfigurationResult.CONFIGURATION_ERROR);
			if (conf.status.code == 0) {
				// initialize() runs only for status 0, so a configuration with any other status is
				// never handed out.
				conf.initialize();
				result.setConfiguration(conf);
				result.setCode(ConfigurationResult.CONFIGURATION_SUCCESS);
			}

			result.setStatusCode(conf.status.code);
			result.setStatusMessage(conf.status.message);

		} catch (Throwable e) {
			Logger.logError("ConfigurationRequest - exception: " + e.getMessage());
			result.setCode(ConfigurationResult.CONFIGURATION_ERROR);
			result.setError(e.getMessage());
		} finally {

			// It is advisable to close any Reader or InputStream object, notice that we reach the finally block before
			// checking the result (and before the return happens)
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					Logger.logError("ConfigurationRequest - Cannot close reader: " + e.getMessage());
				}
			}
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
					Logger.logError("ConfigurationRequest - Cannot close input stream: " + e.getMessage());
				}
			}
		}

		return result;
	}

	/* package */final String readStoredConfigJson(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(PREFS_KEY, null);
	}

	/**
	 * Returns null when nothing is stored, when parsing fails, or when any sub-config is missing.
	 */
	private Configuration readStoredConfiguration(Context context) {
		Configuration result = null;

		String configStr = readStoredConfigJson(context);
		ConfigurationResult configurationResult = null;

		if (!TextUtils.isEmpty(configStr)) {
			try {
				configurationResult = parseConfigStream(new ByteArrayInputStream(configStr.getBytes("UTF-8")));
			} catch (IOException e) {
				Logger.logError("ConfigurationRequest - readFromSettings: " + e.getMessage());
			}
		}

		if (configurationResult != null && isConfigurationComplete(configurationResult.getConfiguration())) {
			result = configurationResult.getConfiguration();
		}

		return result;
	}

	/**
	 * Every sub-config getter must be non-null; adding a new sub-config type needs a check here or
	 * an incomplete stored copy is accepted.
	 */
	private boolean isConfigurationComplete(Configuration config) {
		return config != null //
				&& config.getSupplementalDataConfig() != null && config.getHeadingConfig() != null //
				&& config.getProcessesConfig() != null && config.getAdvAttributionConfig() != null //
				&& config.getBatteryConfig() != null && config.getDeviceConfig() != null //
				&& config.getLocationConfig() != null && config.getLogConfig() != null //
				&& config.getRefreshConfig() != null && config.getElnotecConfig() != null //
				&& config.getSwirlConfig() != null && config.getSettingsConfig() != null //
				&& config.getViewabilityConfig() != null;
	}

	/**
	 * commit() writes synchronously so the stored text is on disk before the task compares or
	 * reports; the lint warning is suppressed for that.
	 */
	@SuppressLint("CommitPrefEdits")
	final void storeConfigJson(Context context, String configJson) {
		SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = preferences.edit();
		edit.putString(PREFS_KEY, configJson);
		edit.commit();
	}

	/** Cancels any ongoing activities and sets all in progress to false */
	public void cancel() {
		// Clears the callback so a task still running delivers nothing; the task itself is not
		// stopped and may still store its result.
		callback = null;
		requestInProgress = false;
	}

	private String readDefaultResource() {
		// Part of the decryption key material; changing this resource makes the embedded default
		// fail to decrypt and fall back.
		return Utils.readResource("tmp_fragment");
	}

	/** Configuration fetching callback */
	public interface ConfigurationCallback {

		/** Executed when a configuration request finished running
		 * @param configurationResult the result */
		void onConfigurationRequestFinished(ConfigurationResult configurationResult);

	}

	// Aux classes
	private static class Params {
		// Disallow construction
		private Params() {
		}

		// Constants
		private static final String VERSION = "version";
		private static final String BUNDLE_ID = "bundleID";
		private static final String PARTNER_KEY = "partnerKeyword";
		private static final String PLATFORM = "platform";
		private static final String DEVICE_ID = "deviceID";
	}
}
