package com.garrotor.advert.adattribution;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Bluetooth state checks for beacon monitoring.
 */
public final class BluetoothUtils {

	private BluetoothUtils() {
	}

	public static boolean isBluetoothOn() {
		try {
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			return adapter != null && adapter.isEnabled();
		} catch (Exception e) {
			// Any failure reading the adapter, e.g. a missing Bluetooth permission, counts as off.
			return false;
		}
	}

	/**
	 * @return whether the device has Bluetooth LE, which beacon monitoring needs
	 */
	public static boolean isBLESupported(Context context) {
		// Only says the hardware exists, not that Bluetooth is on.
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
	}
}
