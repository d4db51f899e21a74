package org.calrevio.asyncdb;

import org.calrevio.asyncdb.source.DataSource;

/**
 * Items kept only in their source: every change is written on the database thread, and the
 * listeners are told on the UI thread once it is written.
 */
public abstract class AsynchronousDatabase<E, INSERT_ID> extends AsynchronousDbHelper<E, INSERT_ID> {

	protected AsynchronousDatabase(DataSource<E, INSERT_ID> db, String name, Logger logger) {
		super(db, name, logger);
	}

	@Override
	void onDataSourceChanged() {
		// Nothing is cached, so every source write is reported straight to the listeners.
		notifyDataChanged();
	}

	/**
	 * Stores the item in the source.
	 */
	public void add(E item) {
		// Returns before the write. A failure reaches only the error handler.
		scheduleAddOperation(item);
	}

}
