package com.bridatra.socialapi;

import android.graphics.Color;

import co.tophe.signed.AbstractOAuthSigner;
import co.tophe.signed.OAuthUser;

/**
 * Account of one user on network N. It also serves as the OAuth user whose token and secret sign
 * requests.
 */
public abstract class Account<N> implements OAuthUser {

    /**
     * Parsed once when the class loads.
     */
    public static final int DEFAULT_COLOR = Color.parseColor("#2b6186");


    protected Account(User<N> user, String authToken, String secretToken, boolean accountAuthed, boolean isDefault) {
        this.user = user;
        this.token = authToken;
        this.tokenSecret = secretToken;
        this.authorized = accountAuthed;
        this.defaultFlag = isDefault;
    }

    protected Account(User<N> user, String authToken, String secretToken) {
        this(user, authToken, secretToken, false, false);
    }

    private final User<N> user;
    private final String token;
    private final String tokenSecret;
    private boolean authorized;
    private boolean defaultFlag;

    // ---------------------------------------
    // equals and hashcode
    // ---------------------------------------

    @Override
    public boolean equals(Object o) {
        // Identity is the user alone, so two accounts of the same user with different tokens are
        // equal. The user must be non-null here, unlike in toString.
        if (this == o)
            return true;
        if (!(o instanceof Account))
            return false;

        Account<?> other = (Account<?>) o;
        return this.user.equals(other.user);
    }

    @Override
    public int hashCode() {
        return this.user.hashCode();
    }

    /**
     * Get the user the account is representing
     * @return
     */
    public User<N> getUser() {
        return user;
    }

    public String getAccountName() {
        return user.getDisplayName();
    }

    /**
     * Get user Authentication token
     * @return string containing the authentication token
     */
    @Override
    public final String getToken() {
        return token;
    }

    /**
     * Get user Authentication secret token
     * @return string containing the authentication secret token
     */
    @Override
    public final String getTokenSecret() {
        return tokenSecret;
    }

    public void setAuthorized(boolean authed) {
        this.authorized = authed;
    }

    public boolean isAccountAuthorized() {
        return authorized;
    }

    public boolean isDefault() {
        return defaultFlag;
    }

    /**
     * Set the Account id the default account
     * @param isdefault
     * @return returns {@code true} if the default flag changed its state value
     */
    public boolean setDefault(boolean isdefault) {
        if (defaultFlag == isdefault)
            return false;
        defaultFlag = isdefault;
        return true;
    }

    public abstract AbstractOAuthSigner getRequestSigner();

    /**
     * Hook with no effect unless a subclass overrides it.
     */
    public void setCanShowRateLimit() {
        // nothing by default
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(32);
        sb.append("Account:");
        if (user==null)
            sb.append("<>");
        else
            sb.append(user.toString());
        return sb.toString();
    }
}
