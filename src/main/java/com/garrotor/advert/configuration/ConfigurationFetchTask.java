/*
 * Runs one configuration fetch for its owning ConfigurationRequest off the UI thread. onPreExecute
 * registers the owner's wake lock, doInBackground issues a GET, parses the body and compares it
 * with the stored JSON, and onPostExecute hands the result to the owner's callback before clearing
 * requestInProgress and releasing the lock.
 */
package com.garrotor.advert.configuration;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.garrotor.advert.internal.ConnectionHelper;
import com.garrotor.advert.internal.Logger;
import com.garrotor.advert.internal.WakeLockManager;

import java.io.InputStream;
import java.net.HttpURLConnection;

/** Task to fetch the configuration from its endpoint */
class ConfigurationFetchTask extends AsyncTask<Void, Void, ConfigurationResult> {

	private final Context context;
	final ConfigurationRequest owner;

	ConfigurationFetchTask(ConfigurationRequest configurationRequest, Context context) {
		owner = configurationRequest;
		this.context = context;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		WakeLockManager.instance().addNewLockedTask(owner.wakeLockId);
	}

	@Override
	protected ConfigurationResult doInBackground(Void... unused) {
		ConfigurationResult result = new ConfigurationResult();
		HttpURLConnection connection = null;

		try {
			ConnectionHelper.ConnectionParams connectionParams = new ConnectionHelper.ConnectionParams();
			// 10 * 1000 = 10000 ms.
			connectionParams.timeout = 10 * 1000;
			connectionParams.cookiePolicy = ConnectionHelper.CookiePolicy.ACCEPT_ALL;
			final String url = owner.buildRequestUrl(context);
			// Only a URL that starts with "https" goes through createSecureGet; any other base
			// URL, such as an http one, gets a plain GET connection.
			if (url.startsWith("https")) {
				connection = ConnectionHelper.createSecureGet(url, connectionParams);
			} else {
				connection = ConnectionHelper.createGetConnection(url, connectionParams);
			}
			final int status = connection.getResponseCode();
			InputStream inputStream = connection.getInputStream();
			result = owner.parseConfigStream(inputStream);
			if (result.getCode() != ConfigurationResult.CONFIGURATION_SUCCESS) {
				Logger.logError("ConfigurationRequest - error: : " + result.getError());
			}

			// Checked after parsing, so a non-2xx status still sets an error even when the body
			// parsed, and that error forces CONFIGURATION_ERROR below.
			if (status < 200 || status >= 300) {
				Logger.logError("ConfigurationRequest - Configuration request failed with status: " + status);
				result.setError("Configuration request failed with status " + status);
			}

		} catch (Exception e) {
			Logger.logError("ConfigurationRequest - error");
			// If the message is null, error stays empty, but statusCode keeps its initial -1
			// unless parsing ran, so the result still ends as an error.
			result.setError(e.getMessage());
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}

		// If the configuration is updated, change the result
		int resultCode = ConfigurationResult.CONFIGURATION_ERROR;
		// Success needs an empty error and server status 0.
		if (TextUtils.isEmpty(result.getError()) && result.getStatusCode() == 0) {
			String newConfigStr = result.getConfigStr();

			if (result.getConfiguration() != null && !TextUtils.isEmpty(newConfigStr)) {
				resultCode = ConfigurationResult.CONFIGURATION_SUCCESS;
				String oldConfigStr = owner.readStoredConfigJson(context);
				// An identical non-empty stored copy gives NO_CHANGE and skips the write, so
				// storage is only replaced by a parsed status-0 configuration.
				if (!TextUtils.isEmpty(oldConfigStr) && newConfigStr.equals(oldConfigStr)) {
					resultCode = ConfigurationResult.CONFIGURATION_NO_CHANGE;
				} else {
					owner.storeConfigJson(context, result.getConfigStr());
				}
			}
		}
		// Overwrites the code set by parseConfigStream.
		result.setCode(resultCode);

		return result;
	}

	@Override
	protected void onPostExecute(ConfigurationResult result) {
		deliverResult(result);
	}

	protected void deliverResult(ConfigurationResult result) {
		if (owner.callback != null) {
			owner.callback.onConfigurationRequestFinished(result);
		}
		// Cleared even when cancel() nulled the callback, so the next requestConfiguration can
		// start.
		owner.requestInProgress = false;
		WakeLockManager.instance().releaseLock(owner.wakeLockId);
	}
}
