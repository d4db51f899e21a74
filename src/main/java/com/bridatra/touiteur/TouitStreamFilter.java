package com.bridatra.touiteur;

import com.bridatra.socialapi.TimeStampedTouit;
import com.bridatra.touiteur.touits.TouitActions;

/**
 * The answers a row of touit actions of network N gets from the touit it shows: which of the
 * shared buttons are offered, and where the chosen action goes.
 */
public interface TouitStreamFilter<N> {

	/**
	 * @return the network of the touits handled
	 */
	Class<N> getTouitClass();

	/**
	 * @return true if the touit has a location to show on a map
	 */
	boolean isEnabled();

	/**
	 * @return true if the touit can be shared
	 */
	boolean isActive();

	/**
	 * @return true if the touit can be answered from the row
	 */
	boolean isLoading();

	/**
	 * @return true if the action is offered for this touit
	 */
	boolean acceptTouit(TouitActions.TouitAction action, TimeStampedTouit<N> touit);

	/**
	 * Runs the action chosen in the row on the touit shown.
	 */
	void setFilter(TouitActions.TouitAction action);
}
