package com.garrotor.advert.configuration;

/**
 * One named section of the SDK configuration. Every section may ask for a wake lock while its
 * work runs.
 */
public abstract class BaseConfig {
	private static final String KEY_WAKE_LOCK = "wake_lock";

	private boolean wakeLock;

	/**
	 * @param configJson the whole configuration; the section named by getName() is parsed
	 */
	BaseConfig(String configJson) {
		// Runs from the constructor, so a subclass parse runs before that subclass's field
		// initializers; its fields must have no initializers, or they would overwrite the parsed
		// values.
		parse(JsonValueReader.readSection(configJson, getName()));
	}

	/**
	 * @param json the JSON of this section, null when the configuration has none
	 */
	void parse(String json) {
		wakeLock = JsonValueReader.readBoolean(json, KEY_WAKE_LOCK, false);
	}

	protected abstract String getName();

	public boolean isWakeLock() {
		return wakeLock;
	}
}
