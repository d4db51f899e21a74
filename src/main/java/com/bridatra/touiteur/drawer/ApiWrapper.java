package com.bridatra.touiteur.drawer;

import com.bridatra.socialapi.Account2;

public final class ApiWrapper {

    final Account2 account;

    ApiWrapper(Account2 account) {
        this.account = account;
    }
}
