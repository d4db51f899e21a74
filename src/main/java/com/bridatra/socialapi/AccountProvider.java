package com.bridatra.socialapi;

/**
 * Supplies the account that signs and owns a request.
 */
public interface AccountProvider<A extends Account<?>> {

    /**
     * Return the Account used for the request
     * @return
     */
    public A provideAccount();

}
