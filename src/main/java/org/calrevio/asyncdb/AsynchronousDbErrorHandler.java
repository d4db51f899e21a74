package org.calrevio.asyncdb;

import android.content.ContentValues;

/**
 * Told on the database thread when writing an item to the source failed.
 */
public interface AsynchronousDbErrorHandler<E> {
	void onAddItemFailed(AsynchronousDbHelper<E, ?> db, E item, ContentValues values, Throwable cause);

	/**
	 * Only this method has a default, so an implementation may ignore failed updates.
	 */
	default void onUpdateItemFailed(AsynchronousDbHelper<E, ?> db, E item, Throwable cause) {
	}

	void onRemoveItemFailed(AsynchronousDbHelper<E, ?> db, E item, Throwable cause);

	void onReplaceItemFailed(AsynchronousDbHelper<E, ?> db, E original, E replacement, Throwable cause);

	/**
	 * Called on the database thread with the data lock held, when loading hits a corrupted
	 * database.
	 */
	void onCorruption(AsynchronousDbHelper<E, ?> db);
}
