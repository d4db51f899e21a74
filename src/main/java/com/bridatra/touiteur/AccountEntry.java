package com.bridatra.touiteur;

import com.bridatra.socialapi.Account2;

/**
 * An account paired with an enabled flag that callers can change.
 */
public final class AccountEntry {
    public final Account2 account;
    public boolean enabled;
    public AccountEntry(Account2 account, boolean enabled) {
        this.account = account;
        this.enabled = enabled;
    }
}
