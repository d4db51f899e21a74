package org.calrevio.asyncdb.source.typed;

import org.calrevio.asyncdb.InvalidDbEntry;

/**
 * Turns rows into keys and values and finds the row of a key. The cursor is the one the data
 * source wrapped.
 */
public interface TypedMapDatabaseElementHandler<K, V> {
	/**
	 * @param key the key to select, null for the clause alone
	 */
	String getKeySelectClause(K key);

	String[] getKeySelectArgs(K key);

	/**
	 * The cursor is on the row to read; the key is read before the value.
	 */
	K cursorToKey(Object cursor) throws InvalidDbEntry;

	V cursorToValue(Object cursor);
}
