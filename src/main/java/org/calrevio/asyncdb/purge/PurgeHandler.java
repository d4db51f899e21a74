package org.calrevio.asyncdb.purge;

import org.calrevio.asyncdb.AsynchronousDbHelper;

/**
 * Told on the database thread after items were inserted, to drop what is no longer needed.
 */
public interface PurgeHandler {
	/**
	 * Called on the database thread after inserts; db is the helper that inserted.
	 */
	void onElementsAdded(AsynchronousDbHelper<?, ?> db);
}
