/*
 * Hands out one TwitterStreamManagersFilters per TwitterAccount, created on first request and
 * never removed from the static map. Lookup and insertion share the map's monitor, so concurrent
 * callers get the same instance.
 */
package com.bridatra.socialapi.stream.twitter;

import androidx.collection.SimpleArrayMap;

import com.bridatra.socialapi.twitter.TwitterAccount;

public class QueryStreamManager {

    private static final SimpleArrayMap<TwitterAccount, TwitterStreamManagersFilters> filtersByAccount = new SimpleArrayMap<TwitterAccount, TwitterStreamManagersFilters>();

    public static TwitterStreamManagersFilters getAccountInstance(final TwitterAccount account) {
        synchronized (filtersByAccount) {

            TwitterStreamManagersFilters needle = filtersByAccount.get(account);
            if (needle == null) {
                needle = new TwitterStreamManagersFilters(account);
                filtersByAccount.put(account, needle);
            }
            return needle;
        }
    }

}
