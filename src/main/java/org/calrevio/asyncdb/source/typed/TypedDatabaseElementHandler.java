package org.calrevio.asyncdb.source.typed;

import android.database.Cursor;

import org.calrevio.asyncdb.InvalidDbEntry;

/**
 * Turns rows into items and finds the row of an item.
 */
public interface TypedDatabaseElementHandler<E> {
	/**
	 * @param item the item to select, null for the clause alone
	 */
	String getItemSelectClause(E item);

	/**
	 * Arguments filling the placeholders of the item's select clause, in order.
	 */
	String[] getItemSelectArgs(E item);

	/**
	 * Reads the row the cursor is on; it does not move the cursor.
	 */
	E cursorToItem(Cursor cursor) throws InvalidDbEntry;
}
