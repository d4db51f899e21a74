/*
 * Adds a low-battery threshold to a config whose interval defaults to one hour. The threshold is
 * read as percentage text and stored as a fraction clamped to 0 through 1.
 */
package com.garrotor.advert.configuration;

import android.text.TextUtils;

import com.garrotor.advert.internal.Logger;

/**
 * Battery configuration for device data
 */
public class BatteryConfig extends BaseIntervalConfig {
	private static final String KEY_LOW_THRESHOLD = "low_threshold";

	private float lowThresholdFraction;

	BatteryConfig(String configJson) {
		super(configJson);
	}

	@Override
	protected String getName() {
		return "battery_config";
	}

	@Override
	long getDefaultIntervalMs() {
		// 1000 × 60 × 60 = 3,600,000 ms, one hour.
		return 1000 * 60 * 60;
	}

	/**
	 * @return Low battery threshold as a fraction between 0 and 1, inclusive
	 */
	public float getLowThresholdPercentage() {
		return lowThresholdFraction;
	}

	@Override
	void parse(String json) {
		super.parse(json);

		// Missing or empty text is replaced by "20%".
		String lowThresholdStr = JsonValueReader.readString(json, KEY_LOW_THRESHOLD, false, true);
		if (TextUtils.isEmpty(lowThresholdStr)) {
			lowThresholdStr = "20%";
		}
		// Removes every character except digits and dots: "15%" becomes "15", giving 0.15. "-5%"
		// becomes "5", so a minus sign never reaches the lower clamp.
		lowThresholdStr = lowThresholdStr.replaceAll("[^\\d.]", "");
		try {
			lowThresholdFraction = Float.parseFloat(lowThresholdStr) / 100f;
		} catch (NumberFormatException e) {
			Logger.logDebug("BatteryConfig - parse low threshold: " + e.getMessage());
			lowThresholdFraction = 20 / 100f;
		}

		if (lowThresholdFraction < 0)
			lowThresholdFraction = 0;

		// "150%" gives 1.5, which is clamped to 1.
		if (lowThresholdFraction > 1) {
			lowThresholdFraction = 1;
		}
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		if (!super.equals(o)) return false;

		BatteryConfig that = (BatteryConfig) o;

		return Float.compare(that.lowThresholdFraction, lowThresholdFraction) == 0;
	}

	@Override
	public int hashCode() {
		int result = super.hashCode();
		result = 31 * result + (lowThresholdFraction != +0.0f ? Float.floatToIntBits(lowThresholdFraction) : 0);
		return result;
	}
}
