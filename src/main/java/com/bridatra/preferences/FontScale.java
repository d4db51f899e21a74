/*
 * A typed wrapper over one private SharedPreferences file, plus a static font scale that lives
 * only in memory and belongs to no instance. Each read takes its fallback and its type from the
 * key's default value, so a key must be read with the getter that matches its default; getValue
 * and putValue pick the type for callers that do not know it. Every write goes through putValue on
 * a single editor and is applied asynchronously. Each listener is wrapped in an Android change
 * listener that maps the changed name back to a key through the KeyResolver and checks it against
 * the watched keys.
 */
package com.bridatra.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Typed store of settings in one SharedPreferences file. Each setting is a {@link PreferenceKey}
 * whose default value gives the stored type; enum settings are stored by name or by ordinal.
 *
 * @param <K> the keys of this store
 */
public class FontScale<K extends FontScale.PreferenceKey> {

	/**
	 * A setting kept in the store.
	 */
	public interface PreferenceKey {
		/**
		 * @return the name the value is stored under
		 */
		String getKey();

		/**
		 * @return the value when nothing is stored, its type is the type of the setting
		 */
		<T> T getDefaultValue();
	}

	/**
	 * Finds the key of a stored name, {@code null} if it's not one of the store's keys.
	 */
	public interface KeyResolver<K> {
		/**
		 * Called for every changed name in the file; returning null makes registered listeners
		 * ignore that change.
		 */
		K fromName(String name);
	}

	/**
	 * Told when a setting changes.
	 */
	public interface PreferenceChangeListener {
		<K extends PreferenceKey> void onPreferenceChanged(FontScale<K> preferences, K key);
	}

	/**
	 * An enum setting stored by the name of its value.
	 */
	public interface EnumPreferenceByName {
		/**
		 * Returns the ordinal of the given enum, and getEnum maps an index back through the
		 * implementing enum's constants; the store's own enum reads and writes never call either
		 * method.
		 */
		default int getValue(Enum<?> e) {
			return e.ordinal();
		}

		default Enum<?> getEnum(int i) {
			// The cast means only an enum may implement this interface; getDeclaringClass makes
			// constants that have their own bodies resolve to the enum itself, and an index
			// outside 0 to length-1 throws.
			return ((Enum<?>) this).getDeclaringClass().getEnumConstants()[i];
		}
	}

	/**
	 * An enum setting stored by the ordinal of its value.
	 */
	public interface EnumPreferenceByOrdinal {
	}

	/**
	 * The user's text size setting, 1.0 by default.
	 */
	private static volatile float fontScale = 1.0f;

	/**
	 * The scale is static and volatile, so every store and every thread sees the last setScale; it
	 * starts at 1.0 and is never saved to or loaded from the preferences file.
	 */
	public static float getScale() {
		return fontScale;
	}

	public static float getFontScale() {
		return fontScale;
	}

	/**
	 * Any float is accepted, including zero and negative values, because nothing here checks the
	 * range.
	 */
	public static void setScale(float scale) {
		fontScale = scale;
	}

	private final SharedPreferences preferences;
	private final KeyResolver<K> resolver;
	/**
	 * Holds a strong reference to each Android listener wrapper, which SharedPreferences itself
	 * keeps only weakly, and lets unregisterListener find the wrapper for a caller's listener; it
	 * is only accessed under synchronized(listeners).
	 */
	private final Map<PreferenceChangeListener, SharedPreferences.OnSharedPreferenceChangeListener> listeners = new HashMap<PreferenceChangeListener, SharedPreferences.OnSharedPreferenceChangeListener>();

	public FontScale(Context context, String name, KeyResolver<K> resolver) {
		this.preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
		this.resolver = resolver;
	}

	public SharedPreferences getPreferences() {
		return preferences;
	}

	public SharedPreferences.Editor edit() {
		return preferences.edit();
	}

	public boolean contains(K key) {
		return preferences.contains(key.getKey());
	}

	public boolean contains(String key) {
		return preferences.contains(key);
	}

	public boolean getBoolean(K key) {
		// The default is read as a Boolean, and a null default reads as false; a stored value of
		// another type makes SharedPreferences throw ClassCastException.
		Boolean def = key.getDefaultValue();
		return preferences.getBoolean(key.getKey(), def != null && def);
	}

	public boolean isEnabled(K key) {
		return getBoolean(key);
	}

	public int getInt(K key) {
		Object def = key.getDefaultValue();
		// A Number default of any kind is narrowed, so a Float default of 1.5f gives 1; a default
		// that is not a number falls back to 0.
		return preferences.getInt(key.getKey(), def instanceof Number ? ((Number) def).intValue() : 0);
	}

	public long getLong(K key) {
		Object def = key.getDefaultValue();
		return preferences.getLong(key.getKey(), def instanceof Number ? ((Number) def).longValue() : 0L);
	}

	public float getFloat(K key) {
		Object def = key.getDefaultValue();
		return preferences.getFloat(key.getKey(), def instanceof Number ? ((Number) def).floatValue() : 0f);
	}

	public String getString(K key) {
		Object def = key.getDefaultValue();
		// A null default gives null, and any other default is converted with toString, so an
		// Integer default of 3 reads as "3" when nothing is stored.
		return preferences.getString(key.getKey(), def == null ? null : def.toString());
	}

	public String getStringValue(K key) {
		return getString(key);
	}

	/**
	 * The value of an enum setting stored by name; an unknown name gives the default value.
	 */
	@SuppressWarnings("unchecked")
	public <E extends Enum<?>> E getEnumByName(K key) {
		// The default must be a non-null enum constant, because it is both the fallback and the
		// source of the enum class that is searched.
		Enum<?> def = key.getDefaultValue();
		String name = preferences.getString(key.getKey(), null);
		if (name != null) {
			// A linear search by name; a stored name that matches no constant, such as one left
			// from a renamed value, falls through to the default.
			for (Enum<?> e : def.getDeclaringClass().getEnumConstants()) {
				if (e.name().equals(name))
					return (E) e;
			}
		}
		return (E) def;
	}

	/**
	 * The value of an enum setting stored by ordinal; an unknown ordinal gives the default value.
	 */
	@SuppressWarnings("unchecked")
	public <E extends Enum<?>> E getEnumByOrdinal(K key) {
		Enum<?> def = key.getDefaultValue();
		// When nothing is stored, the read returns the default's own ordinal; for an enum of three
		// values, a stored 5 or -1 fails the range check and returns the default.
		int ordinal = preferences.getInt(key.getKey(), def.ordinal());
		Enum<?>[] values = def.getDeclaringClass().getEnumConstants();
		if (ordinal >= 0 && ordinal < values.length)
			return (E) values[ordinal];
		return (E) def;
	}

	public <E extends Enum<?>> E getEnum(K key) {
		// Only the EnumPreferenceByOrdinal marker on the default value selects ordinal storage;
		// every other enum, with or without EnumPreferenceByName, is read by name, which matches
		// how putValue writes it.
		if (key.getDefaultValue() instanceof EnumPreferenceByOrdinal)
			return getEnumByOrdinal(key);
		return getEnumByName(key);
	}

	public <E extends Enum<?>> E getStringEnum(K key) {
		return getEnumByName(key);
	}

	public <E extends Enum<?>> E getIntEnum(K key) {
		return getEnumByOrdinal(key);
	}

	/**
	 * The value of any setting, of the type of its default value.
	 */
	@SuppressWarnings("unchecked")
	public <T> T getValue(K key) {
		Object def = key.getDefaultValue();
		// The type is chosen in this order from the default's type; a default of any other type,
		// Double for example, or a null default, is read as a string.
		if (def instanceof Boolean) return (T) Boolean.valueOf(getBoolean(key));
		if (def instanceof Integer) return (T) Integer.valueOf(getInt(key));
		if (def instanceof Long) return (T) Long.valueOf(getLong(key));
		if (def instanceof Float) return (T) Float.valueOf(getFloat(key));
		if (def instanceof Enum) return (T) getEnum(key);
		return (T) getString(key);
	}

	public <T> T get(K key) {
		return getValue(key);
	}

	public float getfontScale() {
		return fontScale;
	}

	public float getFontScaleValue() {
		return fontScale;
	}

	private static void putValue(SharedPreferences.Editor editor, PreferenceKey key, Object value) {
		String name = key.getKey();
		// A null value removes the entry, so the next read returns the key's default.
		if (value == null) editor.remove(name);
		else if (value instanceof Boolean) editor.putBoolean(name, (Boolean) value);
		else if (value instanceof Integer) editor.putInt(name, (Integer) value);
		else if (value instanceof Long) editor.putLong(name, (Long) value);
		else if (value instanceof Float) editor.putFloat(name, (Float) value);
		else if (value instanceof Enum) {
			Object def = key.getDefaultValue();
			// The storage form comes from the key's default, not from the value, so a value of a
			// different enum type is still stored by that key's rule.
			if (def instanceof EnumPreferenceByOrdinal) editor.putInt(name, ((Enum<?>) value).ordinal());
			else editor.putString(name, ((Enum<?>) value).name());
		} else editor.putString(name, value.toString());
	}

	public void put(K key, Object value) {
		SharedPreferences.Editor editor = preferences.edit();
		putValue(editor, key, value);
		// apply updates the in-memory values at once, writes to disk in the background and reports
		// no failure.
		editor.apply();
	}

	public void setValue(K key, Object value) {
		put(key, value);
	}

	public void putBoolean(K key, boolean value) {
		put(key, value);
	}

	public void putInt(K key, int value) {
		put(key, value);
	}

	public void setInt(K key, int value) {
		put(key, value);
	}

	public void putLong(K key, long value) {
		put(key, value);
	}

	public void setLong(K key, long value) {
		put(key, value);
	}

	public void putString(K key, String value) {
		put(key, value);
	}

	public void putStringEnum(K key, Enum<?> value) {
		put(key, value);
	}

	/**
	 * Back to the default value.
	 */
	public void remove(K key) {
		preferences.edit().remove(key.getKey()).apply();
	}

	public void clearValue(K key) {
		remove(key);
	}

	public void resetToDefault(K key) {
		remove(key);
	}

	/**
	 * @param keys the settings to follow, all of them when {@code null}
	 */
	public void registerListener(final PreferenceChangeListener listener, Collection<? extends K> keys) {
		// The keys are copied, so later changes to the caller's collection do not change what this
		// registration watches; the contains check uses the keys' equals.
		final Collection<K> watched = keys == null ? null : new ArrayList<K>(keys);
		SharedPreferences.OnSharedPreferenceChangeListener changeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
			@Override
			public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String name) {
				// A name the resolver does not know is dropped here, including keys that other
				// code wrote into the same file.
				K key = resolver.fromName(name);
				if (key != null && (watched == null || watched.contains(key)))
					listener.onPreferenceChanged(FontScale.this, key);
			}
		};
		SharedPreferences.OnSharedPreferenceChangeListener old;
		synchronized (listeners) {
			// Registering the same listener again replaces its wrapper, and the old wrapper is
			// unregistered so each change is delivered only once.
			old = listeners.put(listener, changeListener);
		}
		if (old != null) preferences.unregisterOnSharedPreferenceChangeListener(old);
		preferences.registerOnSharedPreferenceChangeListener(changeListener);
	}

	/**
	 * Registers the listener and hands it the current value of each of the keys at once.
	 */
	public void register(PreferenceChangeListener listener, Collection<? extends K> keys) {
		registerListener(listener, keys);
		// With null keys every key is watched, but there is no list to replay, so no initial
		// callbacks are made.
		if (keys == null)
			return;
		// These first calls run synchronously on the caller's thread, one per key in the
		// collection's order, duplicates included.
		for (K key : keys)
			listener.onPreferenceChanged(this, key);
	}

	public void unregisterListener(PreferenceChangeListener listener) {
		SharedPreferences.OnSharedPreferenceChangeListener changeListener;
		synchronized (listeners) {
			changeListener = listeners.remove(listener);
		}
		// An unknown or already removed listener leaves nothing to unregister.
		if (changeListener != null)
			preferences.unregisterOnSharedPreferenceChangeListener(changeListener);
	}
}
