/*
 * A BaseConfig whose getName returns refresh_config; the constructor passes configJson to
 * BaseConfig unchanged.
 */
package com.garrotor.advert.configuration;

/**
 * Configuration refresh configuration.
 */
public class RefreshConfig extends BaseConfig {

	RefreshConfig(String configJson) {
		super(configJson);
	}

	@Override
	protected String getName() {
		return "refresh_config";
	}
}
