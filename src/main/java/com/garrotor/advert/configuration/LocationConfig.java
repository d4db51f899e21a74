/*
 * A BaseConfig whose getName returns location_config; the constructor passes configJson to
 * BaseConfig unchanged.
 */
package com.garrotor.advert.configuration;

/**
 * Location request configuration.
 */
public class LocationConfig extends BaseConfig {

	LocationConfig(String configJson) {
		super(configJson);
	}

	@Override
	protected String getName() {
		return "location_config";
	}
}
