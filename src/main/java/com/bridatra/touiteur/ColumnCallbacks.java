package com.bridatra.touiteur;

import com.bridatra.touiteur.columns.ColumnRestorableTouit;

/**
 * Callbacks for columns
 */
public interface ColumnCallbacks {
	/** Set the position of the column. */
	public void onColumnPosition(int position);

	/** Restore the data of the column */
	public void onColumnRestored(ColumnRestorableTouit<?,?> column);

	/** Data update requested */
	public void refresh();

}
