package com.bridatra.touiteur;

import com.bridatra.touiteur.columns.ColumnData;
import com.bridatra.touiteur.columns.ColumnRestorableTouit;
import com.bridatra.touiteur.columns.fragments.touit.FragmentTouitColumn;

/**
 * Receives column-level events from the columns container: selection changes, refreshes, data
 * updates and removals.
 */
public interface ColumnEventListener {

	/**
	 * A touit column has been clicked
	 * 
	 * @param oldTouitColumn the column that was visible before
	 * @param newTouitColumn the column that has just been selected
	 */
	void onTouitColumnChanged(ColumnRestorableTouit oldTouitColumn, ColumnRestorableTouit newTouitColumn);

	/**
	 * Columns container has someshow been refreshed
	 */
	void onRefresh();

	/**
	 * A column data has been updated
	 * 
	 * @param fragment the fragment the data has been updated on
	 * @param cdata    data that has changed
	 */
	void onColumnUpdated(FragmentTouitColumn fragment, ColumnData cdata);

	/**
	 * A column has been removed
	 * 
	 * @param cdata the data that was removed from the system
	 */
	void onColumnRemoved(ColumnData cdata);

}
