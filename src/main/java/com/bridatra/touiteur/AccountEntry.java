/*
 * Pairs an account with an enabled flag that can change later, while the account reference stays
 * fixed once constructed.
 */
package com.bridatra.touiteur;

import com.bridatra.socialapi.Account;

public final class AccountEntry {
    public final Account account;
    public boolean enabled;
    public AccountEntry(Account account, boolean enabled) {
        this.account = account;
        this.enabled = enabled;
    }
}
