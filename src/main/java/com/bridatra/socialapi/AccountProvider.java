package com.bridatra.socialapi;

import java.util.ArrayList;

public interface AccountProvider<A extends Account<?>> {

    public A provideAccount();

    /**
     * @return the account of that user, or null if the user is no account of the app
     */
    <N extends Object> Account<N> getAccountByUser(User<N> user);

    /**
     * @return the default account of that class ({@code TwitterAccount.class}...), or null if there's none
     */
    <T extends Account<?>> T getDefaultAccountForType(Class<T> accountType);

    /**
     * @return the accounts of that class
     */
    <T extends Account<?>> ArrayList<T> getAccountsOfType(Class<? extends T> accountType);

    /**
     * @return a key naming that user, read back by {@link #getUserForKey(String)}
     */
    String getKeyForUser(User user);

    <N extends Object> User<N> getUserForKey(String userKey);

    /**
     * Stores a signed in account.
     * @return the new account
     */
    <N extends Object> Account<N> addAccount(User<N> user, String userToken, String userSecret);
}
