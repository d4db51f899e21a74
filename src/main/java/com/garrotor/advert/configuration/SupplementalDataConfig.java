package com.garrotor.advert.configuration;

/**
 * Where and how collected data is delivered: the delivery endpoint of this configuration, or the
 * one of the default configuration when none is given.
 */
public class SupplementalDataConfig extends BaseConfig {
	private static final String KEY_ENDPOINT = "endpoint";

	/**
	 * The endpoint of the default configuration, used when a received one has none.
	 */
	static String defaultEndpoint;

	private String endpoint;

	SupplementalDataConfig(String configJson) {
		super(configJson);
	}

	@Override
	void parse(String json) {
		super.parse(json);
		endpoint = JsonValueReader.readString(json, KEY_ENDPOINT, null);
	}

	@Override
	protected String getName() {
		return "supplemental_data_config";
	}

	public String getEndpoint() {
		// An empty endpoint counts as missing and falls back to defaultEndpoint, which may itself
		// be null.
		return endpoint != null && endpoint.length() > 0 ? endpoint : defaultEndpoint;
	}
}
