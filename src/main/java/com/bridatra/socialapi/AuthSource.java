package com.bridatra.socialapi;

/**
 * An entity that holds OAuth tokens to sign requests
 */
public interface AuthSource {

    /**
     * @param network {@link SocialNetwork} we want the token key for
     * @return The public token key to use to sign calls or {@code null} if none
     */
    public String getAuthKey(Class<? extends SocialNetwork> network);

    /**
     * @param network {@link SocialNetwork} we want the token secret for
     * @return The secret token key to use to sign calls or {@code null} if none
     */
    public String getAuthSecret(Class<? extends SocialNetwork> network);

    /**
     * Gets the root REST URL for a social network
     * @param network {@link SocialNetwork} to get the root url for
     * @return The root of the REST url
     */
    public String getRestServer(Class<? extends SocialNetwork> network);
}
