package com.bridatra.touiteur;

/**
 * Receives load-state changes from a FragmentTouitColumn.
 */
public interface FragmentColumnUpdateListener {
	/**
	 * called when the position starts loading or is loaded
	 * @param column
	 * @param isLoading true if the position is loading
	 */
	void onColumnPositionLoading(FragmentTouitColumn column, boolean isLoading);

	/**
	 * @param column column calling this method
	 */
	void onColumnDataLoaded(FragmentTouitColumn column);
}
