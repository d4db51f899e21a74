/*
 * Sets the device collection flags for available space, available external space, OS version, type
 * and SD card. Each key begins with "device", so it survives CollectConfig's prefix filter and can
 * be switched off one by one through the exclude list. For example, exclude ["device_sdcard"]
 * leaves only the SD card flag false. When the whole category is disabled, loadFlags does not run
 * and all five flags stay false.
 */
package com.garrotor.advert.configuration;

import java.util.List;

/**
 * Configuration parser for device info.
 */
public class CollectDeviceConfig extends CollectConfig {
	private static final String CATEGORY = "device";

	private static final String KEY_AVAILABLE_SPACE = "device_availablespace";
	private static final String KEY_AVAILABLE_EXTERNAL_SPACE = "device_availableexternalspace";
	private static final String KEY_OS_VERSION = "device_osversion";
	private static final String KEY_TYPE = "device_type";
	private static final String KEY_SDCARD = "device_sdcard";

	/**
	 * The flags have no initializers, because loadFlags writes them from the superclass
	 * constructor before any initializer of this class would run.
	 */
	private boolean type;
	private boolean availableSpace;
	private boolean availableExternalSpace;
	private boolean osVersion;
	private boolean sdcard;

	public CollectDeviceConfig(List<String> include, List<String> exclude) {
		super(include, exclude);
	}

	@Override
	String getCategory() {
		return CATEGORY;
	}

	@Override
	void loadFlags() {
		availableSpace = isCollectEnabled(KEY_AVAILABLE_SPACE);
		availableExternalSpace = isCollectEnabled(KEY_AVAILABLE_EXTERNAL_SPACE);
		osVersion = isCollectEnabled(KEY_OS_VERSION);
		type = isCollectEnabled(KEY_TYPE);
		sdcard = isCollectEnabled(KEY_SDCARD);
	}

	public boolean isAvailableSpace() {
		return availableSpace;
	}

	public boolean isAvailableExternalSpace() {
		return availableExternalSpace;
	}

	public boolean isOsVersion() {
		return osVersion;
	}

	public boolean isType() {
		return type;
	}

	public boolean isSdcard() {
		return sdcard;
	}

	/**
	 * Calls super.equals first, so two configs match only if their filtered include and exclude
	 * lists and collectEnabled also match, as well as all five flags.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		if (!super.equals(o)) return false;

		CollectDeviceConfig that = (CollectDeviceConfig) o;

		if (availableSpace != that.availableSpace) return false;
		if (availableExternalSpace != that.availableExternalSpace) return false;
		if (osVersion != that.osVersion) return false;
		if (sdcard != that.sdcard) return false;
		return type == that.type;
	}

	/**
	 * Starts from the superclass hash and mixes in each flag with the factor 31, so hashCode stays
	 * consistent with equals.
	 */
	@Override
	public int hashCode() {
		int result = super.hashCode();
		result = 31 * result + (availableSpace ? 1 : 0);
		result = 31 * result + (availableExternalSpace ? 1 : 0);
		result = 31 * result + (osVersion ? 1 : 0);
		result = 31 * result + (type ? 1 : 0);
		result = 31 * result + (sdcard ? 1 : 0);
		return result;
	}
}
