/*
 * Creates and caches one AccountFiltersStream per account in a static map. The lookup and insert
 * run under the map's lock, so concurrent callers get the same instance. Entries are never removed
 * here.
 */
package com.bridatra.socialapi.stream.twitter;

import androidx.collection.SimpleArrayMap;

import com.bridatra.socialapi.twitter.TwitterAccount;

public final class FiltersStreamRegistry {

	private static final SimpleArrayMap<TwitterAccount, AccountFiltersStream> streamsByAccount = new SimpleArrayMap<>();

	public static AccountFiltersStream getFiltersStream(TwitterAccount account) {
		synchronized (streamsByAccount) {
			AccountFiltersStream filtersStream = streamsByAccount.get(account);
			if (filtersStream == null) {
				filtersStream = new AccountFiltersStream(account);
				streamsByAccount.put(account, filtersStream);
			}
			return filtersStream;
		}
	}

}
