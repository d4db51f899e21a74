/*
 * Couples an Account with a FacebookApi client and an OAuth2 request signer. Both are built from
 * this account, so they use its token for every call. A user may be null, as it is for the
 * temporary account AddFacebookAccount uses to fetch the Graph user.
 */
package com.bridatra.socialapi.facebook;

import co.tophe.signed.AbstractOAuthSigner;
import co.tophe.signed.RequestSignerOAuth2;

import com.bridatra.socialapi.Account;
import com.bridatra.socialapi.User;

/**
 * Facebook account with its API client and OAuth2 request signer
 */
public class FacebookAccount extends Account<FacebookNetwork> {
    /**
     * Public so callers can reach the Graph calls directly, as AddFacebookAccount does with
     * getLocalUser.
     */
    public final FacebookApi client;

    private String pic;

    private final RequestSignerOAuth2 requestSigner;

	/**
	 * The middle argument is passed through to Account unchanged.
	 */
	public FacebookAccount(User<FacebookNetwork> user, String ignored, String oauthToken) {
        super(user, ignored, oauthToken);
        this.client = new FacebookApi(this);
        this.requestSigner = new RequestSignerOAuth2(this);
    }

    public FacebookAccount(User<FacebookNetwork> user, String ignored, String oauthToken, boolean authorized, boolean enabled) {
        super(user, ignored, oauthToken, authorized, enabled);
        this.client = new FacebookApi(this);
        this.requestSigner = new RequestSignerOAuth2(this);
    }

    /**
	 * @return the account id 
	 */
	public String getId() {
	    // Needs an account built with a non-null user.
	    return getUser().getScreenName();
	}

	@Override
	public AbstractOAuthSigner getRequestSigner() {
	    // OAuthRequest builders take their signer from here through getRequestSigner.
	    return this.requestSigner;
	}
}
