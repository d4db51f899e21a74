/*
 * Holds one Account for a menu entry; only code in this package can construct it.
 */
package com.bridatra.touiteur.flymenu;

import com.bridatra.socialapi.Account;

public class MenuProfile {

    private final Account account;

    MenuProfile(Account account) {
        this.account = account;
    }

    public Account getAccount() {
        return account;
    }

}
