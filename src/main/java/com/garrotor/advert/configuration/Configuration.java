/*
 * Holds the configuration Gson builds from the server's JSON: the status and the raw configs
 * object. initialize then gives the whole configs JSON to each section class, which picks out its
 * own named section; the section fields are transient, so Gson neither fills nor writes them.
 */
package com.garrotor.advert.configuration;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

/**
 * The SDK configuration received from the configuration server (see ConfigurationRequest): a
 * status and named sections ("configs"), each read by its own config class once initialized.
 */
public class Configuration {

	ConfigStatusItem status;
	/**
	 * Kept as raw JSON so each section class can parse its own part.
	 */
	private JsonObject configs;

	private transient SupplementalDataConfig supplementalDataConfig;
	private transient HeadingConfig headingConfig;
	private transient ProcessesConfig processesConfig;
	private transient AdvAttributionConfig advAttributionConfig;
	private transient BatteryConfig batteryConfig;
	private transient DeviceConfig deviceConfig;
	private transient LocationConfig locationConfig;
	private transient LogConfig logConfig;
	private transient RefreshConfig refreshConfig;
	private transient ElnotecConfig elnotecConfig;
	private transient SwirlConfig swirlConfig;
	private transient SettingsConfig settingsConfig;
	private transient ViewabilityConfig viewabilityConfig;
	private transient GimbalConfig gimbalConfig;

	/**
	 * Reads the sections; called once the status says the configuration is good.
	 */
	void initialize() {
		// Without a configs object every section parses from an empty object and keeps its
		// defaults.
		String json = configs != null ? configs.toString() : "{}";
		// Each section gets the same full string and reads only the part under its own name.
		supplementalDataConfig = new SupplementalDataConfig(json);
		headingConfig = new HeadingConfig(json);
		processesConfig = new ProcessesConfig(json);
		advAttributionConfig = new AdvAttributionConfig(json);
		batteryConfig = new BatteryConfig(json);
		deviceConfig = new DeviceConfig(json);
		locationConfig = new LocationConfig(json);
		logConfig = new LogConfig(json);
		refreshConfig = new RefreshConfig(json);
		elnotecConfig = new ElnotecConfig(json);
		swirlConfig = new SwirlConfig(json);
		settingsConfig = new SettingsConfig(json);
		viewabilityConfig = new ViewabilityConfig(json);
		gimbalConfig = new GimbalConfig(json);
	}

	/**
	 * @return the initialized configuration of the JSON, or null when it cannot be read
	 */
	public static Configuration fromJson(String json) {
		try {
			// Gson returns null for empty input, which is passed on without initializing.
			Configuration configuration = new Gson().fromJson(json, Configuration.class);
			if (configuration != null) {
				// The status is not checked here; any answer Gson can read gets its sections
				// initialized.
				configuration.initialize();
			}
			return configuration;
		} catch (Exception e) {
			// Malformed JSON, or a section failing to parse, yields null rather than a partly
			// built configuration.
			return null;
		}
	}

	/**
	 * Each getter returns null until initialize has run.
	 */
	public SupplementalDataConfig getSupplementalDataConfig() {
		return supplementalDataConfig;
	}

	public HeadingConfig getHeadingConfig() {
		return headingConfig;
	}

	public ProcessesConfig getProcessesConfig() {
		return processesConfig;
	}

	public AdvAttributionConfig getAdvAttributionConfig() {
		return advAttributionConfig;
	}

	public BatteryConfig getBatteryConfig() {
		return batteryConfig;
	}

	public DeviceConfig getDeviceConfig() {
		return deviceConfig;
	}

	public LocationConfig getLocationConfig() {
		return locationConfig;
	}

	public LogConfig getLogConfig() {
		return logConfig;
	}

	public RefreshConfig getRefreshConfig() {
		return refreshConfig;
	}

	public ElnotecConfig getElnotecConfig() {
		return elnotecConfig;
	}

	public SwirlConfig getSwirlConfig() {
		return swirlConfig;
	}

	public SettingsConfig getSettingsConfig() {
		return settingsConfig;
	}

	public ViewabilityConfig getViewabilityConfig() {
		return viewabilityConfig;
	}

	public GimbalConfig getGimbalConfig() {
		return gimbalConfig;
	}
}
