package com.garrotor.advert.configuration;

/**
 * The SDK configuration received from the configuration server (see ConfigurationRequest), made
 * of named sections.
 */
public class Configuration {

	private final String json;
	private ViewabilityConfig viewabilityConfig;
	private AdvAttributionConfig advAttributionConfig;

	public Configuration(String json) {
		this.json = json;
	}

	public String getJson() {
		return json;
	}

	public synchronized ViewabilityConfig getViewabilityConfig() {
		if (viewabilityConfig == null) {
			viewabilityConfig = new ViewabilityConfig(json);
		}
		return viewabilityConfig;
	}

	public synchronized AdvAttributionConfig getAdvAttributionConfig() {
		if (advAttributionConfig == null) {
			advAttributionConfig = new AdvAttributionConfig(json);
		}
		return advAttributionConfig;
	}
}
