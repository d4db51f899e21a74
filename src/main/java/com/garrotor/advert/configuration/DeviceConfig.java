/*
 * Device configuration section named "device_config", with a default interval of 24 * 3600 * 1000
 * = 86,400,000 ms, one day.
 */
package com.garrotor.advert.configuration;

/** Device configuration, refreshed once a day. */
public class DeviceConfig extends BaseIntervalConfig {
	
	DeviceConfig(String jsonStr) {
		super(jsonStr);
	}

	@Override
	protected String getName() {
		return "device_config";
	}

	@Override
	long getDefaultIntervalMs() {
		return 24 * 3600 * 1000;
	}

}
