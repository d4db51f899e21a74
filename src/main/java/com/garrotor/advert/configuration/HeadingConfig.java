package com.garrotor.advert.configuration;

/** Contains the heading data configuration */
public class HeadingConfig extends BaseIntervalConfig {
	
	// Constants
	private static final int DEFAULT_DURATION_MS = 5000;
	private static final String DURATION_KEY = "duration";
	
	// Fields
	private long durationMs;

	HeadingConfig(String jsonStr) {
		super(jsonStr);
	}

	@Override
	protected String getName() {
		return "heading_config";
	}

	@Override
	void parse(String jsonStr) {
		super.parse(jsonStr);
		// Falls back to 5000 ms when the key is absent.
		durationMs = JsonValueReader.readLong(jsonStr, DURATION_KEY, DEFAULT_DURATION_MS);
	}

	@Override
	long getDefaultIntervalMs() {
		// Sample every 5 minutes (300,000 ms).
		return 5 * 60 * 1000;
	}

	/** The time in a millisecond the heading sensor should run collecting data for
	 * @return the duration
	 */
	public long getDurationMs() {
		return durationMs;
	}

	@Override
	public boolean equals(Object o) {
		// The class check keeps subclasses from comparing equal to a HeadingConfig.
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		if (!super.equals(o)) return false;

		HeadingConfig that = (HeadingConfig) o;

		return durationMs == that.durationMs;
	}

	@Override
	public int hashCode() {
		int result = super.hashCode();
		// Folds the 64-bit duration into an int by XORing its high and low halves, as
		// Long.hashCode does.
		result = 31 * result + (int) (durationMs ^ (durationMs >>> 32));
		return result;
	}
}
