/*
 * Keeps one JSON object tagged with a class name and a version, lets callers put and read typed
 * values by key, and converts the whole object to and from JSON text. A writer builds it with the
 * class/version constructor, adds values with put, then takes the text from toString. A reader
 * rebuilds it with the String constructor and can check getClassName and getVersion before reading
 * values. Nested ParamsStorable values are stored as sub-objects that fill themselves, and come
 * back as raw JSONObjects. JSONExceptions are caught rather than thrown, and the getters then
 * return a default.
 */
package com.bridatra.socialapi;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Generic class to serialize/deserialize data to and from strings  
 */
public class RestorableBlob {
	private static final String TAG_CLASS = "class";
	private static final String TAG_VERSION = "version";
	/**
	 * Holds every key, including the class and version tags, so the string form is exactly this
	 * object's JSON text.
	 */
	private JSONObject root;
	
	/**
	 * Build a restorable blob
	 * @param forClass
	 * @param version
	 */
	public RestorableBlob(Class<?> forClass, int version) {
		try {
			root = new JSONObject();
			// Only the simple class name is stored, so passing RestorableBlob.class stores
			// "RestorableBlob", and same-named classes in different packages get the same tag.
			root.put(TAG_CLASS, forClass.getSimpleName());
			root.put(TAG_VERSION, version);
		} catch (JSONException e) {
		}
	}
	
	public RestorableBlob(String fromString) {
		try {
			// Meant for text produced by toString; a parse failure is logged with the input
			// instead of thrown.
			final JSONTokener tokener = new JSONTokener(fromString);
			root = new JSONObject(tokener);
		} catch (JSONException e) {
			TouitContext.getLogger().w("could not create blob from:"+fromString, e);
		}
	}

	public boolean contains(String key) {
		return root.has(key);
	}
	
	public void put(String key, String value) {
		try {
			root.put(key, value);
		} catch (JSONException e) {
			TouitContext.getLogger().w("could not put string:"+key+ " : "+value, e);
		}
	}
	
	public void put(String key, long value) {
		try {
			root.put(key, value);
		} catch (JSONException e) {
			TouitContext.getLogger().w("could not put long:"+key+ " : "+value, e);
		}
	}
	
	public void put(String key, int value) {
		try {
			root.put(key, value);
		} catch (JSONException e) {
			TouitContext.getLogger().w("could not put int:"+key+ " : "+value, e);
		}
	}
	
	public void put(String key, float value) {
		try {
			root.put(key, value);
		} catch (JSONException e) {
			TouitContext.getLogger().w("could not put float:"+key+ " : "+value, e);
		}
	}
	
	/**
	 * Record a restorable object into another blob
	 * @param key
	 * @param value
	 */
	public void put(String key, ParamsStorable value) {
		try {
			// The value fills the sub-object itself through storeParams before it is attached
			// under key; if a JSONException is thrown there, the key is never added.
			final JSONObject subdata = new JSONObject();
			value.storeParams(subdata);
			root.put(key, subdata);
		} catch (JSONException e) {
			TouitContext.getLogger().w("could not put class:"+key+ " : "+value, e);
		}
	}
	
	/**
	 * Retrieve a String
	 * 
	 * @param key
	 * @return the String or null if unknown
	 */
	public String getString(String key) {
		String value = null;
		try {
			value = root.getString(key);
		} catch (JSONException e) {
			TouitContext.getLogger().w("could not read string:"+key, e);
		}
		return value;
	}
	
	public long getLong(String key) {
		// A missing or non-numeric key yields -1, so a stored -1 cannot be told from an absent
		// value without contains.
		long value = -1;
		try {
			value = root.getLong(key);
		} catch (JSONException e) {
			TouitContext.getLogger().w("could not read long:"+key, e);
		}
		return value;
	}
	
	public int getInt(String key) {
		int value = -1;
		try {
			value = root.getInt(key);
		} catch (JSONException e) {
			TouitContext.getLogger().w("could not read int:"+key, e);
		}
		return value;
	}
	
	public double getDouble(String key) {
		// Falls back to 0 here rather than -1.
		double value = 0;
		try {
			value = root.getDouble(key);
		} catch (JSONException e) {
			TouitContext.getLogger().w("could not read int:"+key, e);
		}
		return value;
	}
	
	public JSONObject getRestorable(String key) {
		// Returns the sub-object written by put(String, ParamsStorable), or null, for the caller
		// to restore from.
		JSONObject restored = null;
		try {
			restored = root.getJSONObject(key);
		} catch (JSONException e) {
			TouitContext.getLogger().w("could not read restorable:"+key, e);
		}
		return restored;
	}
	
	@Override
	public String toString() {
		return root.toString();
	}
	
	@Override
	public boolean equals(Object o) {
		if (this==o)
			return true;
		
		if (!(o instanceof RestorableBlob))
			return false;
		
		RestorableBlob r = (RestorableBlob) o;
		
		return root.equals(r.root);
	}

	public String getClassName() {
		String value = null;
		try {
			value = root.getString(TAG_CLASS);
		} catch (JSONException e) {
			TouitContext.getLogger().w("could not class name", e);
		}
		return value;
	}
	
	public int getVersion() {
		// A blob without a version tag reads as version 1.
		int value = 1;
		try {
			value = root.getInt(TAG_VERSION);
		} catch (JSONException e) {
			TouitContext.getLogger().w("could not read version", e);
		}
		return value;
	}
}
