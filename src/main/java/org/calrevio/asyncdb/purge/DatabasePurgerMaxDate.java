package org.calrevio.asyncdb.purge;

import org.calrevio.asyncdb.AsynchronousDbHelper;
import org.calrevio.asyncdb.source.typed.TypedSqliteDataSource;

/**
 * Keeps at most a number of rows in a table: every few inserts, the rows older (by a date column)
 * than the newest ones kept are deleted.
 */
public class DatabasePurgerMaxDate implements PurgeHandler {

	private final int maxItems;
	private final int checkInsertFrequency;
	private final String dateField;
	private final TypedSqliteDataSource<?, ?> dataSource;
	private int insertsSinceCheck;

	/**
	 * @param maxItems the number of rows kept
	 * @param checkInsertFrequency the number of inserts between two purges
	 * @param dateField the column ordering the rows, the highest being the newest
	 * @param dataSource the table purged
	 */
	public DatabasePurgerMaxDate(int maxItems, int checkInsertFrequency, String dateField, TypedSqliteDataSource<?, ?> dataSource) {
		this.maxItems = maxItems;
		this.checkInsertFrequency = checkInsertFrequency;
		this.dateField = dateField;
		this.dataSource = dataSource;
	}

	@Override
	public void onElementsAdded(AsynchronousDbHelper<?, ?> db) {
		synchronized (this) {
			// With checkInsertFrequency 10, every 10th call purges and the count starts again at
			// 0.
			if (++insertsSinceCheck < checkInsertFrequency)
				return;
			insertsSinceCheck = 0;
		}
		// With maxItems 100 the offset is 99, the 100th newest date. Older rows go, and rows
		// sharing that date all stay, so more than 100 may remain. The purge runs outside the
		// lock.
		purge();
	}

	/**
	 * @return the number of rows deleted
	 */
	public int purge() {
		// the date of the oldest row kept, NULL (nothing deleted) when there are no more rows than that
		return dataSource.delete(dateField + " < (SELECT " + dateField + " FROM " + dataSource.getTableName()
						+ " ORDER BY " + dateField + " DESC LIMIT 1 OFFSET ?)",
				new String[] { String.valueOf(maxItems - 1) });
	}
}
