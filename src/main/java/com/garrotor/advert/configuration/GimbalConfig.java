/*
 * A BaseConfig whose getName returns gimbal_config; the constructor passes configJson to
 * BaseConfig unchanged.
 */
package com.garrotor.advert.configuration;

/**
 * Gimbal place attribution configuration.
 */
public class GimbalConfig extends BaseConfig {

	GimbalConfig(String configJson) {
		super(configJson);
	}

	@Override
	protected String getName() {
		return "gimbal_config";
	}
}
