/*
 * Holds one key and its value as a Map.Entry, with equals and hashCode following the Map.Entry
 * rules, so it matches any entry, of any class, that has an equal key and value.
 */
package org.calrevio.asyncdb;

import java.util.Map;

/**
 * A key and its value, the element kept by the key/value databases.
 */
public class MapEntry<K, V> implements Map.Entry<K, V> {
	private final K key;
	private V value;

	public MapEntry(K key, V value) {
		this.key = key;
		this.value = value;
	}

	@Override
	public K getKey() {
		return key;
	}

	@Override
	public V getValue() {
		return value;
	}

	@Override
	public V setValue(V value) {
		V old = this.value;
		this.value = value;
		return old;
	}

	/**
	 * Compares the value as well as the key, so two entries for the same key but different values
	 * are not equal.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof Map.Entry)) return false;
		Map.Entry<?, ?> other = (Map.Entry<?, ?>) o;
		return (key == null ? other.getKey() == null : key.equals(other.getKey()))
				&& (value == null ? other.getValue() == null : value.equals(other.getValue()));
	}

	/**
	 * XOR of both hashes, a null counting as 0: a null key with a null value gives 0.
	 */
	@Override
	public int hashCode() {
		return (key == null ? 0 : key.hashCode()) ^ (value == null ? 0 : value.hashCode());
	}

	@Override
	public String toString() {
		return key + "=" + value;
	}
}
