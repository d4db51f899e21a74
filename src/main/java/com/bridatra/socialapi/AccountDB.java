package com.bridatra.socialapi;

import java.util.ArrayList;

/**
 * Service for storing and retrieving user account data
 */
public interface AccountDB {
    /**
     * Return account matching the requested social network user
     * @param user identification of the social network user
     * @return account or {@code null} if an account was not found for the user given
     */
    public <N extends SocialNetwork> Account<N> getAccount(User<N> user);

    /**
     * Return all account matching the requested social network
     * @param accountClass class of the social network we want accounts from
     * @return {@link ArrayList} containing the {@link Account} found. The list is empty if no account was found.
     */
    public <A extends Account<?>> ArrayList<A> getAccounts(Class<? extends A> accountClass);

    /**
     * Convert a user that was serialized into a String
     * @param networkClass
     * @param user
     * @return
     */
    public <N extends SocialNetwork> User<N> stringToUser(Class<N> networkClass, String user);

    /**
     * Convert a user to a String that is meant to be serialized and stored
     */
    public String userToString(User<?> user);

    /**
     * Return the default account for the requested social network
     * @param accountType class of the social network we want accounts from
     * @return the {@link Account} or {@code null} if no default account exists for the social network
     */
    public <A extends Account<?>> A getDefaultAccount(Class<A> accountType);

    /**
     * Create or update an account in the database
     * @return
     */
    public <N extends SocialNetwork> Account<N> setAuthorizedAccount(User<N> netor, String oauth_secret, String oauth_token);
}
