/*
 * A BaseConfig whose getName returns settings_config; the constructor passes configJson to
 * BaseConfig unchanged.
 */
package com.garrotor.advert.configuration;

/**
 * Settings collection configuration.
 */
public class SettingsConfig extends BaseConfig {

	SettingsConfig(String configJson) {
		super(configJson);
	}

	@Override
	protected String getName() {
		return "settings_config";
	}
}
