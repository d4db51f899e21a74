package org.calrevio.asyncdb;

import android.content.ContentValues;

import org.calrevio.asyncdb.source.DataSource;

import java.util.HashMap;
import java.util.Map;

/**
 * Values kept in memory by key, mirrored in their source one row a key.
 */
public abstract class InMemoryHashmapDb<K, V> extends InMemoryDb<MapEntry<K, V>, Long> {

	/**
	 * Set by {@link #prepareStorage()}: the database thread may start before the field
	 * initializers of this class would run.
	 */
	private HashMap<K, V> mData;

	protected InMemoryHashmapDb(DataSource<MapEntry<K, V>, Long> db, String name, Logger logger) {
		this(db, name, logger, null);
	}

	protected InMemoryHashmapDb(DataSource<MapEntry<K, V>, Long> db, String name, Logger logger, Object initCookie) {
		super(db, name, logger, initCookie);
	}

	/**
	 * @return the values to write for the key and value, or null to write nothing
	 * @param update true when the values replace those stored for the key
	 */
	protected abstract ContentValues getValuesFromData(K key, V value, boolean update) throws RuntimeException;

	@Override
	public ContentValues getValuesFromData(MapEntry<K, V> entry, boolean update) throws RuntimeException {
		// Splits the stored pair into the key and value form subclasses write.
		return getValuesFromData(entry.getKey(), entry.getValue(), update);
	}

	@Override
	void prepareStorage() {
		mData = new HashMap<K, V>();
	}

	@Override
	protected void addItemInMemory(MapEntry<K, V> entry) {
		putEntry(entry.getKey(), entry.getValue());
	}

	/**
	 * Puts a pair read from the source in memory; a null value is left out.
	 */
	protected void putEntry(K key, V value) {
		// A null value is never put, so a key read with no value stays absent.
		if (value != null)
			mData.put(key, value);
	}

	@Override
	protected void clearDataInMemory() {
		mData.clear();
	}

	/**
	 * The map itself, to be read and changed holding {@link #mDataLock}.
	 */
	protected Map<K, V> getMap() {
		return mData;
	}

	public int size() {
		mDataLock.lock();
		try {
			return mData.size();
		} finally {
			mDataLock.unlock();
		}
	}

	public boolean containsKey(Object key) {
		mDataLock.lock();
		try {
			return mData.containsKey(key);
		} finally {
			mDataLock.unlock();
		}
	}

	public V get(Object key) {
		mDataLock.lock();
		try {
			return mData.get(key);
		} finally {
			mDataLock.unlock();
		}
	}

	/**
	 * Sets the value of the key in memory, then updates its row, or inserts one for a new key.
	 *
	 * @return the previous value of the key
	 */
	public V put(K key, V value) {
		V previous;
		boolean existed;
		mDataLock.lock();
		try {
			// This uses containsKey rather than the previous value: a key put with null still has
			// a row, so the row must be updated, not inserted again.
			existed = mData.containsKey(key);
			previous = mData.put(key, value);
		} finally {
			mDataLock.unlock();
		}
		// The entry carries the new value; for an update its key selects the row.
		MapEntry<K, V> entry = new MapEntry<K, V>(key, value);
		if (existed)
			scheduleUpdateOperation(entry);
		else
			scheduleAddOperation(entry);
		notifyDataChanged();
		return previous;
	}

	/**
	 * Removes the key from memory and deletes its row.
	 *
	 * @return the value the key had, null if it had none
	 */
	@SuppressWarnings("unchecked")
	public V remove(Object key) {
		V previous;
		mDataLock.lock();
		try {
			// An absent key returns here, before anything is scheduled, so no row is deleted.
			if (!mData.containsKey(key))
				return null;
			// A key stored with null also gives back null, yet its row is deleted.
			previous = mData.remove(key);
		} finally {
			mDataLock.unlock();
		}
		// the key was in the map, so it is a K
		scheduleRemoveOperation(new MapEntry<K, V>((K) key, previous));
		notifyDataChanged();
		return previous;
	}

	/**
	 * Empties the memory and deletes every row of the source.
	 */
	public void clear() {
		mDataLock.lock();
		try {
			mData.clear();
		} finally {
			mDataLock.unlock();
		}
		// One job deletes every row, not one delete per key.
		scheduleClearOperation();
		notifyDataChanged();
	}
}
