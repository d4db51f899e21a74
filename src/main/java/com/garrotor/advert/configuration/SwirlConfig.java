/*
 * A BaseConfig whose getName returns swirl_config; the constructor passes configJson to BaseConfig
 * unchanged.
 */
package com.garrotor.advert.configuration;

/**
 * Swirl beacon attribution configuration.
 */
public class SwirlConfig extends BaseConfig {

	SwirlConfig(String configJson) {
		super(configJson);
	}

	@Override
	protected String getName() {
		return "swirl_config";
	}
}
