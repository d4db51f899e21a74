package com.bridatra.socialapi;

/**
 * Gives the account a user's list loads with (the viewer of a profile or user column).
 */
public interface AccountProvider2<A extends Account<?>> {

	/**
	 * @return the account to load with, or null when there's none
	 */
	A getDefaultAccount();
}
