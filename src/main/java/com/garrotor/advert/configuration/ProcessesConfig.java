/*
 * A BaseConfig whose getName returns processes_config; configJson goes to the BaseConfig
 * constructor unchanged.
 */
package com.garrotor.advert.configuration;

/**
 * Running processes collection configuration.
 */
public class ProcessesConfig extends BaseConfig {

	ProcessesConfig(String configJson) {
		super(configJson);
	}

	@Override
	protected String getName() {
		return "processes_config";
	}
}
