package com.garrotor.advert.internal;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * Starts the SDK's services; a start the system refuses (e.g. from the background) is logged, not
 * thrown.
 */
public final class ServiceLauncher {

	private static final ServiceLauncher instance = new ServiceLauncher();

	private ServiceLauncher() {
	}

	public static ServiceLauncher getInstance() {
		return instance;
	}

	/**
	 * @return whether the service was started
	 */
	public boolean startService(Context context, Intent intent) {
		// A refused start throws, e.g. IllegalStateException for a background start on API 26 and
		// later. Any throw gives false.
		try {
			ComponentName component = context.getApplicationContext().startService(intent);
			// Null means no such service was found.
			return component != null;
		} catch (Exception e) {
			Logger.logWarning("ServiceLauncher - cannot start service: " + e.getMessage());
			return false;
		}
	}
}
