/*
 * Lazily created singleton supplying user colors: a user who is one of the registered accounts
 * gets that account's color, anyone else gets the friend color stored for that network.
 */
package com.bridatra.touiteur;

import com.bridatra.socialapi.Account;
import com.bridatra.socialapi.TouitContext;

public class ColorSource implements TouitContext.UserColorSource {

	private static ColorSource mInstance;
	/**
	 * Synchronized so concurrent first calls create a single instance.
	 */
	static synchronized ColorSource getInstance() {
		if (mInstance == null)
			mInstance = new ColorSource();
		return mInstance;
	}

	private final DBFriends mFriends = DBFriends.getInstance();
	private final AccountRegistry mAccounts = AccountRegistry.getInstance();

	private ColorSource() {}

	@Override
	public int getFriendColor(Class<? extends Account> network, String username) {
        Account account = mAccounts.getAccount(network, username);
        if (account != null)
            return account.getAccountColor();
		return mFriends.getFriendColor(username, network);
	}

}
