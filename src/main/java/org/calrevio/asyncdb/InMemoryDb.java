package org.calrevio.asyncdb;

import org.calrevio.asyncdb.source.BatchReadingCallback;
import org.calrevio.asyncdb.source.DataSource;

/**
 * Items kept in memory and mirrored in their source: the memory is filled from the source on the
 * database thread, then every change is made in memory at once and written to the source on the
 * database thread. The listeners are told on the UI thread when the memory changed.
 */
public abstract class InMemoryDb<E, INSERT_ID> extends AsynchronousDbHelper<E, INSERT_ID> {

	protected InMemoryDb(DataSource<E, INSERT_ID> db, String name, Logger logger, Object initCookie) {
		super(db, name, logger, initCookie);
	}

	/**
	 * Adds an item read from the source, without writing it back; called during the loading.
	 */
	protected abstract void addItemInMemory(E item);

	/**
	 * Empties the memory, without touching the source.
	 */
	protected abstract void clearDataInMemory();

	@Override
	protected void startLoadingInMemory() {
		// Empties the memory first, so a reload does not add the source's items again to those
		// already held.
		clearDataInMemory();
		super.startLoadingInMemory();
	}

	@Override
	void loadInMemory() {
		// Each readable row reaches addItemInMemory; rows the source can't read never do.
		getDataSource().queryAllItems(new BatchReadingCallback<E>() {
			@Override
			public void addItemInMemory(E item) {
				InMemoryDb.this.addItemInMemory(item);
			}
		});
	}
}
