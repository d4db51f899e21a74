package com.garrotor.advert.configuration;

/**
 * Which viewability measurement partners the ad web views report to: IAS, Moat and DV (with its
 * api key). All are off unless the configuration turns them on.
 */
public class ViewabilityConfig extends BaseConfig {
	private static final String CONFIG_NAME = "viewability_config";

	private boolean ias;
	private boolean moat;
	private boolean dv;
	private String dvApiKey;

	ViewabilityConfig(String configJson) {
		super(configJson);
	}

	@Override
	void parse(String json) {
		super.parse(json);
		ias = JsonValueReader.readBoolean(json, "ias", false);
		moat = JsonValueReader.readBoolean(json, "moat", false);
		dv = JsonValueReader.readBoolean(json, "dv", false);
		// A missing key gives an empty string, not null.
		dvApiKey = JsonValueReader.readString(json, "dv_api_key", "");
	}

	@Override
	protected String getName() {
		return CONFIG_NAME;
	}

	public boolean isIas() {
		return ias;
	}

	public boolean isMoat() {
		return moat;
	}

	public boolean isDV() {
		return dv;
	}

	public String getDVApiKey() {
		return dvApiKey;
	}
}
