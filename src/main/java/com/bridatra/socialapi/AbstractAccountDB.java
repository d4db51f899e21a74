package com.bridatra.socialapi;

import java.util.ArrayList;

/**
 * Storage for accounts, looked up by account class and screen name.
 */
public interface AbstractAccountDB {
	<T extends Account> ArrayList<T> getAccounts(Class<? extends T> clazz);

	/** @return the requested account if it exists or null */
	<T extends Account> T getAccount(Class<? extends T> clazz, String screenName);

	/** @return the updated or newly created account with the given information */
	<T extends Account> T setAuthorizedAccount(Class<? extends T> clazz, String key, String secret, String screenName,
			String userId);

	int getCountValidated(Class<? extends Account> clazz);

	/**
	 * Pairs with accountToString to turn an account into a string and read it back.
	 */
	Account stringToAccount(String d);

	String accountToString(Account a);
}
