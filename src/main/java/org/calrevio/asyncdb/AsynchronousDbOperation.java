package org.calrevio.asyncdb;

/**
 * A job run on the database thread of a helper, in order with its other reads and writes.
 */
public interface AsynchronousDbOperation {
	/**
	 * Runs on the database thread, given the helper whose queue it belongs to.
	 */
	void runInMemoryDbOperation(AsynchronousDbHelper<?, ?> db);
}
