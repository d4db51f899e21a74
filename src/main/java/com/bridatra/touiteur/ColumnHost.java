package com.bridatra.touiteur;

import com.bridatra.touiteur.columns.ColumnRestorableTouit;

/**
 * An activity showing the columns, where the search, trend and list dialogs put the column the
 * user picked.
 */
public interface ColumnHost extends ColumnCallbacks {

	/** Open the column (a new search) among the columns and show it */
	public void openColumn(ColumnRestorableTouit<?,?> column);

}
