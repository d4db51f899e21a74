package com.bridatra.touiteur;

import com.bridatra.socialapi.Account;

/**
 * Key of the cookies stored by {@link DbCookieMaster}: one account on one domain.
 */
final class CookieKey {
    final Account<?> account;
    final String domain;

    CookieKey(Account<?> account, String domain) {
        this.account = account;
        this.domain = domain;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this)
            return true;
        if (!(o instanceof CookieKey))
            return false;
        CookieKey other = (CookieKey) o;
        return (account == null ? other.account == null : account.equals(other.account))
                && (domain == null ? other.domain == null : domain.equals(other.domain));
    }

    @Override
    public int hashCode() {
        return (account == null ? 0 : account.hashCode()) * 31 + (domain == null ? 0 : domain.hashCode());
    }
}
