package com.garrotor.advert.adattribution;

import android.content.Context;

import com.garrotor.advert.settings.SettingsStore;

/**
 * Gives the ad attribution code the SDK's settings store.
 */
final class SettingsStoreProvider {

	private static SettingsStore store;

	private SettingsStoreProvider() {
	}

	/**
	 * Synchronized so concurrent first calls share one store; the context is not used.
	 */
	static synchronized SettingsStore getStore(Context context) {
		if (store == null) {
			store = new SettingsStore();
		}
		return store;
	}
}
