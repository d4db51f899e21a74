package com.garrotor.advert.configuration;

/**
 * Elnotec proximity attribution configuration.
 */
public class ElnotecConfig extends BaseConfig {

	ElnotecConfig(String configJson) {
		super(configJson);
	}

	@Override
	protected String getName() {
		return "elnotec_config";
	}
}
