package com.bridatra.touiteur;

import com.bridatra.touiteur.columns.ColumnRestorableTouit;

/**
 * Receives requests to show a column, either by position or by the column itself.
 */
public interface OutputColumnHandler {
	/**
	 * Display column at this index in the displayed ColumnsView
	 * @param index
	 */
	public void handleOutputColumn(final int index);
	
	/**
	 * Display this column in the displayed ColumnsView
	 * @param column
	 */
	public void handleOutputColumn(final ColumnRestorableTouit<?,?> column);
}
