package org.calrevio.asyncdb.source;

import android.content.ContentValues;

import org.calrevio.asyncdb.InvalidEntry;

/**
 * Where a database helper reads its items from and writes them to.
 *
 * @param <E> the items stored
 * @param <INSERT_ID> what an insert gives back
 */
public interface DataSource<E, INSERT_ID> {

	/**
	 * Reads every stored item into the callback; rows that can't be read are removed.
	 */
	void queryAllItems(BatchReadingCallback<E> readCallback);

	/**
	 * @return the id of the new row, or null if nothing was inserted
	 */
	INSERT_ID insert(ContentValues values) throws RuntimeException;

	/**
	 * @return true if the stored row of the item was changed
	 */
	boolean update(E itemToUpdate, ContentValues updateValues);

	/**
	 * @return the number of rows deleted
	 */
	int delete(E itemToDelete);

	/**
	 * Deletes the row the unreadable entry points to; false when no row was deleted.
	 */
	boolean deleteInvalidEntry(InvalidEntry invalidEntry);

	/**
	 * @return the number of rows deleted
	 */
	int clearAllData();
}
