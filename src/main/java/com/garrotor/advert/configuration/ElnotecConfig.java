package com.garrotor.advert.configuration;

/**
 * Elnotec proximity attribution configuration: the api key of the Elnotec engine, and its options.
 */
public class ElnotecConfig extends BaseConfig {
	private static final String KEY_API_KEY = "api_key";
	private static final String KEY_TARGETING_LIMITED = "targeting_limited";
	private static final String KEY_MUTE_BLUETOOTH_ALERT = "mute_bluetooth_alert";

	private String apiKey;
	private boolean targetingLimited;
	private boolean muteBluetoothAlert;

	ElnotecConfig(String configJson) {
		super(configJson);
	}

	@Override
	void parse(String json) {
		// super.parse runs first, so the wake lock is read as for every section.
		super.parse(json);
		// A missing key gives null, which getApiKey reports as Elnotec not being set up.
		apiKey = JsonValueReader.readString(json, KEY_API_KEY, null);
		targetingLimited = JsonValueReader.readBoolean(json, KEY_TARGETING_LIMITED, false);
		muteBluetoothAlert = JsonValueReader.readBoolean(json, KEY_MUTE_BLUETOOTH_ALERT, false);
	}

	@Override
	protected String getName() {
		return "elnotec_config";
	}

	/**
	 * @return the api key, null when Elnotec is not set up
	 */
	public String getApiKey() {
		return apiKey;
	}

	public boolean isTargetingLimited() {
		return targetingLimited;
	}

	public boolean isMuteBluetoothAlert() {
		return muteBluetoothAlert;
	}
}
