package com.garrotor.advert.configuration;

import org.json.JSONObject;

/**
 * Reads single values of a configuration section; a missing key, a wrong type or bad JSON gives
 * the default.
 */
final class JsonValueReader {

	private JsonValueReader() {
	}

	private static JSONObject toObject(String json) {
		// Null means the section is absent; every reader then gives its default.
		if (json == null) {
			return null;
		}
		try {
			return new JSONObject(json);
		} catch (Exception e) {
			// Invalid JSON is treated like an absent section.
			return null;
		}
	}

	static boolean readBoolean(String json, String key, boolean defaultValue) {
		// Each call parses the whole section JSON again.
		JSONObject object = toObject(json);
		return object != null ? object.optBoolean(key, defaultValue) : defaultValue;
	}

	static long readLong(String json, String key, long defaultValue) {
		JSONObject object = toObject(json);
		return object != null ? object.optLong(key, defaultValue) : defaultValue;
	}

	static int readInt(String json, String key, int defaultValue) {
		JSONObject object = toObject(json);
		return object != null ? object.optInt(key, defaultValue) : defaultValue;
	}

	static String readString(String json, String key, String defaultValue) {
		JSONObject object = toObject(json);
		// The has() check keeps a missing key at the default.
		return object != null && object.has(key) ? object.optString(key, defaultValue) : defaultValue;
	}

	/**
	 * @param required whether a missing key is an error worth logging
	 * @param trim whether surrounding blanks are removed
	 * @return the text of the key, or null when missing
	 */
	static String readString(String json, String key, boolean required, boolean trim) {
		String value = readString(json, key, null);
		if (value == null) {
			if (required) {
				com.garrotor.advert.internal.Logger.logWarning("Configuration - missing " + key);
			}
			return null;
		}
		return trim ? value.trim() : value;
	}

	/**
	 * @return the section of the configuration with the given name, as JSON, or null
	 */
	static String readSection(String json, String name) {
		JSONObject object = toObject(json);
		JSONObject section = object != null ? object.optJSONObject(name) : null;
		// A key whose value is not an object also gives null.
		return section != null ? section.toString() : null;
	}
}
