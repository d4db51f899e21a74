/*
 * Reads one millisecond interval from the "interval" key after the base parse, falling back to the
 * subclass's default, and bases equality and the hash on that value alone.
 */
package com.garrotor.advert.configuration;

/**
 * Base class for the configurations who only need to store the interval
 */
public abstract class BaseIntervalConfig extends BaseConfig {
	private static final String KEY_INTERVAL = "interval";

	private long intervalMs;

	BaseIntervalConfig(String configJson) {
		super(configJson);
	}

	@Override
	void parse(String json) {
		super.parse(json);

		intervalMs = JsonValueReader.readLong(json, KEY_INTERVAL, getDefaultIntervalMs());
	}

	/**
	 * Called from parse to supply the fallback when the interval key gives no value.
	 */
	abstract long getDefaultIntervalMs();

	public long getIntervalMs() {
		return intervalMs;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		BaseIntervalConfig that = (BaseIntervalConfig) o;

		return intervalMs == that.intervalMs;
	}

	@Override
	public int hashCode() {
		return (int) (intervalMs ^ (intervalMs >>> 32));
	}
}
