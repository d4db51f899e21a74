/*
 * A BaseConfig named log_config by getName, built from configJson exactly as BaseConfig reads it.
 */
package com.garrotor.advert.configuration;

/**
 * Ad logging configuration.
 */
public class LogConfig extends BaseConfig {

	LogConfig(String configJson) {
		super(configJson);
	}

	@Override
	protected String getName() {
		return "log_config";
	}
}
