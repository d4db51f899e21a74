package com.bridatra.touiteur;

import com.bridatra.socialapi.Account;
import com.bridatra.touiteur.columns.ColumnRestorableTouit;
import com.bridatra.touiteur.columns.ColumnRestorableTwitterList;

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

	/** Show the mentions of the account */
	public void mentions(Account account);

	/** Open the list as a column */
	public void loadList(ColumnRestorableTwitterList list);

}
