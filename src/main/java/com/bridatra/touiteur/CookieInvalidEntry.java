/*
 * Records the raw account key and domain of a cookie row whose account could not be resolved;
 * getSelectArgs returns them in the order of the ACCOUNT=? AND DOMAIN=? clause.
 */
package com.bridatra.touiteur;

import org.calrevio.asyncdb.InvalidEntry;

final class CookieInvalidEntry implements InvalidEntry {

    final CookieElementHandler handler;
    final String accountKey;
    final String domain;

    CookieInvalidEntry(CookieElementHandler handler, String accountKey, String domain) {
        this.handler = handler;
        this.accountKey = accountKey;
        this.domain = domain;
    }

    @Override
    public String[] getSelectArgs() {
        return new String[]{accountKey, domain};
    }
}
