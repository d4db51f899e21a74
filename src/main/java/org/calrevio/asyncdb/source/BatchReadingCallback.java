package org.calrevio.asyncdb.source;

/**
 * Receives the items of a {@link DataSource} as they are read.
 */
public interface BatchReadingCallback<E> {
	/**
	 * Called once for each readable row, in the order the source reads them.
	 */
	void addItemInMemory(E item);
}
