package com.bridatra.touiteur;

/**
 * A column told about its stored reading position and about the accounts it shows.
 */
public interface ColumnCallback {
	/**
	 * @param position the stored position of the column view, or {@code null}
	 */
	void onLastPositionReceived(ColumnView view, RestorableTouitPos position);

	/**
	 * @param outdated {@code true} when the stored position is no longer valid
	 */
	void onLastPositionChecked(ColumnView view, RestorableTouitPos position, boolean outdated);

	void onAccountChanged(boolean persisting);
}
