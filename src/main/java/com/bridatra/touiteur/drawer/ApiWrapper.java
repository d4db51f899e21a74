/*
 * Keeps one Account, set once at construction, for use within this package.
 */
package com.bridatra.touiteur.drawer;

import com.bridatra.socialapi.Account;

public final class ApiWrapper {

    final Account account;

    ApiWrapper(Account account) {
        this.account = account;
    }
}
