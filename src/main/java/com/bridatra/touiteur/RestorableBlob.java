/*
 * Wraps one org.json JSONObject as a key/value store for saving and restoring state. One
 * constructor parses text produced by toString; the other starts an empty object stamped with a
 * class name and a version. The typed put methods write into that object, and a RestorableClass
 * value is nested as its own sub-object filled by storeParams. The typed getters log a failed read
 * and return a fallback instead of throwing: null, -1, 0.0 or version 1.
 */
package com.bridatra.touiteur;

import com.bridatra.touiteur.log.TouiteurLog;

import com.bridatra.socialapi.RestorableClass;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class RestorableBlob {

	/**
	 * Holds every stored entry, including the class and version tags written by the second
	 * constructor; all reads and writes go through it.
	 */
	private JSONObject root;

	private final static String TAG_VERSION = "version";
	private final static String TAG_CLASS = "class";

	/**
	 * Rebuilds a blob from a string made by toString; a JSON syntax error is logged and does not
	 * reach the caller.
	 */
	public RestorableBlob(String fromString) {
		try {
			JSONTokener tokener = new org.json.JSONTokener(fromString);
			root = new JSONObject(tokener);
		} catch (JSONException e) {
			TouiteurLog.w(false, "could not create blob from:"+fromString, e);
		}
	}

	/**
	 * Stores only the simple class name, without the package, next to the version, so getClassName
	 * and getVersion can later tell which layout was saved.
	 */
	public RestorableBlob(Class<?> forClass, int version) {
		try {
			root = new JSONObject();
			root.put(TAG_CLASS, forClass.getSimpleName());
			root.put(TAG_VERSION, version);
		} catch (JSONException e) {
		}
	}

	public boolean contains(String key) {
		return root.has(key);
	}

	public void put(String key, String value) {
		try {
			root.put(key, value);
		} catch (JSONException e) {
			TouiteurLog.w(false, "could not put string:"+key+" : "+value, e);
		}
	}

	public void put(String key, long value) {
		try {
			root.put(key, value);
		} catch (JSONException e) {
			TouiteurLog.w(false, "could not put long:"+key+" : "+value, e);
		}
	}

	public void put(String key, int value) {
		try {
			root.put(key, value);
		} catch (JSONException e) {
			TouiteurLog.w(false, "could not put int:"+key+" : "+value, e);
		}
	}

	public void put(String key, float value) {
		try {
			root.put(key, value);
		} catch (JSONException e) {
			TouiteurLog.w(false, "could not put float:"+key+" : "+value, e);
		}
	}

	/**
	 * The value fills a fresh object through storeParams, and that object is stored under key;
	 * getRestorable hands the same nested object back when reading.
	 */
	public void put(String key, RestorableClass value) {
		try {
			JSONObject subdata = new JSONObject();
			value.storeParams(subdata);
			root.put(key, subdata);
		} catch (JSONException e) {
			TouiteurLog.w(false, "could not put class:"+key+" : "+value, e);
		}
	}

	public String getString(String key) {
		try {
			return root.getString(key);
		} catch (JSONException e) {
			TouiteurLog.w(false, "could not read string:"+key, e);
		}
		return null;
	}

	/**
	 * A missing or non-numeric entry returns -1 after logging, so a stored -1 and a failed read
	 * return the same value.
	 */
	public long getLong(String key) {
		try {
			return root.getLong(key);
		} catch (JSONException e) {
			TouiteurLog.w(false, "could not read long:"+key, e);
		}
		return -1L;
	}

	public int getInt(String key) {
		try {
			return root.getInt(key);
		} catch (JSONException e) {
			TouiteurLog.w(false, "could not read int:"+key, e);
		}
		return -1;
	}

	/**
	 * Falls back to 0.0, not the -1 used by the integer getters.
	 */
	public double getDouble(String key) {
		try {
			return root.getDouble(key);
		} catch (JSONException e) {
			TouiteurLog.w(false, "could not read int:"+key, e);
		}
		return 0.0;
	}

	/**
	 * Returns the nested object written by put(String, RestorableClass), or null when the key is
	 * absent or its value is not an object.
	 */
	public JSONObject getRestorable(String key) {
		try {
			return root.getJSONObject(key);
		} catch (JSONException e) {
			TouiteurLog.w(false, "could not read restorable:"+key, e);
		}
		return null;
	}

	@Override
	public String toString() {
		return root.toString();
	}

	/**
	 * Blobs are equal when they hold the same key set and each value here equals the other blob's
	 * value. The first loop checks this blob's keys and values; the second loop catches keys that
	 * only the other blob has.
	 */
	@Override
	public boolean equals(Object o) {
		if (this==o)
			return true;

		if (!(o instanceof RestorableBlob))
			return false;

		RestorableBlob r = (RestorableBlob) o;
		for (Iterator<String> k = root.keys(); k.hasNext();) {
			try {
				String key = k.next();
				if (!r.root.has(key))
					return false;

				if (!root.get(key).equals(r.root.get(key)))
					return false;

			} catch (JSONException e) {
			}
		}

		for (Iterator<String> k = r.root.keys(); k.hasNext();) {
			String key = k.next();
			if (!root.has(key))
				return false;
		}

		return true;
	}

	public String getClassName() {
		try {
			return root.getString(TAG_CLASS);
		} catch (JSONException e) {
			TouiteurLog.w(false, "could not class name", e);
		}
		return null;
	}

	public int getVersion() {
		try {
			return root.getInt(TAG_VERSION);
		} catch (JSONException e) {
			TouiteurLog.w(false, "could not read version", e);
		}
		// Defaults to version 1 when the tag is absent, for example in a blob parsed from a string
		// that never had a version written.
		return 1;
	}

}
