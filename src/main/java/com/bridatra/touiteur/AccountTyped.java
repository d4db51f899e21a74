/*
 * Key pairing an account class with a screen name; equal keys share a hash, which is the name's
 * hash shifted by 1 for Twitter accounts and by 2 for others.
 */
package com.bridatra.touiteur;

import com.bridatra.socialapi.Account;
import com.bridatra.socialapi.twitter.TwitterAccount;

class AccountTyped {
	final Class<? extends Account> cls;
	final String screenName;
	
	AccountTyped(Class<? extends Account> cls, String screenName) {
		this.cls = cls;
		this.screenName = screenName;
	}
	
	@Override
	public boolean equals(Object o) {
		if (o instanceof AccountTyped) {
			AccountTyped t = ((AccountTyped) o);
			return cls == t.cls && screenName.equals(t.screenName);
		}
		return false;
	}

	@Override
	public int hashCode() {
		return (screenName.hashCode() << ((cls == TwitterAccount.class) ? 1 : 2));
	}

}
