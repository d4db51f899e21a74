package org.calrevio.asyncdb;

/**
 * Told on the UI thread when a database helper has finished loading or its data changed.
 */
public interface InMemoryDbListener<E> {
	/**
	 * Called on the UI thread with the helper that loaded or changed.
	 */
	void onMemoryDbChanged(AsynchronousDbHelper<E, ?> db);
}
