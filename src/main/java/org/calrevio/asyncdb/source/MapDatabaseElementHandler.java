package org.calrevio.asyncdb.source;

import android.database.Cursor;

import org.calrevio.asyncdb.InvalidDbEntry;

/**
 * Turns rows of a {@link SqliteMapDataSource} into keys and values and finds the row of a key.
 */
public interface MapDatabaseElementHandler<K, V> {
	/**
	 * @param key the key to select, null for the clause alone
	 */
	String getKeySelectClause(K key);

	/**
	 * Arguments filling the placeholders of the key's select clause, in order.
	 */
	String[] getKeySelectArgs(K key);

	/**
	 * Throwing marks the row as unreadable, and the source deletes it after the read.
	 */
	K cursorToKey(Cursor cursor) throws InvalidDbEntry;

	V cursorToValue(Cursor cursor);
}
