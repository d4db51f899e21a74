/*
 * Sets the battery collection flags for state, level and low-power mode from the include and
 * exclude lists that CollectConfig filters to entries starting with "battery". When the category
 * is disabled, loadFlags never runs and all three flags stay false.
 */
package com.garrotor.advert.configuration;

import java.util.List;

/**
 * Configuration parser for battery.
 */
public class CollectBatteryConfig extends CollectConfig {
	private static final String CATEGORY = "battery";

	private static final String KEY_STATE = "battery_state";
	private static final String KEY_LEVEL = "battery_level";
	private static final String KEY_LOW_POWER_MODE = "battery_lowPowerMode";
	private boolean state;
	/**
	 * Public, unlike the other flags, so it can also be read or written directly as well as
	 * through isLevel.
	 */
	public boolean level;
	private boolean lowPowerMode;

	public CollectBatteryConfig(List<String> include, List<String> exclude) {
		super(include, exclude);
	}

	@Override
	String getCategory() {
		return CATEGORY;
	}

	@Override
	void loadFlags() {
		state = isCollectEnabled(KEY_STATE);
		level = isCollectEnabled(KEY_LEVEL);
		lowPowerMode = isCollectEnabled(KEY_LOW_POWER_MODE);
	}

	public boolean isState() {
		return state;
	}

	public boolean isLevel() {
		return level;
	}

	public boolean isLowPowerMode() {
		return lowPowerMode;
	}

	/**
	 * Compares only the three flags and does not call super.equals, so the filtered lists and
	 * collectEnabled are not compared. hashCode covers the same three flags.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		CollectBatteryConfig that = (CollectBatteryConfig) o;

		if (state != that.state) return false;
		if (level != that.level) return false;
		return lowPowerMode == that.lowPowerMode;
	}

	@Override
	public int hashCode() {
		int result = (state ? 1 : 0);
		result = 31 * result + (level ? 1 : 0);
		result = 31 * result + (lowPowerMode ? 1 : 0);
		return result;
	}
}
