/*
 * An interface of five navigation calls for touit columns: needsSelected, replacing a restored
 * touit column, pushing a column-data context with or without a parent column fragment, and
 * popping one.
 */
package com.bridatra.touiteur;

import com.bridatra.touiteur.columns.ColumnData;
import com.bridatra.touiteur.columns.ColumnRestorableTouit;
import com.bridatra.touiteur.columns.fragments.touit.FragmentTouitColumn;

public interface FragmentNavigation {
	boolean needsSelected();
	void replaceTouitColumn(ColumnRestorableTouit base, ColumnRestorableTouit restored);
	void pushFragmentContext(FragmentTouitColumn context, ColumnData children);
	void pushFragmentContext(ColumnData children);
	void popFragmentContext();
}
