/*
 * OAuth Echo signer for Twitter. The one-argument constructor fills in the account
 * verify-credentials URL and realm, while the three-argument one lets callers pass their own.
 */
package com.bridatra.http.twitter;

import co.tophe.signed.OAuthUser;
import co.tophe.signed.oauth1.RequestSignerOAuth1Echo;

public class TwitterSignerEcho extends RequestSignerOAuth1Echo {

    public TwitterSignerEcho(OAuthUser user) {
        this(user, "https://api.twitter.com/1.1/account/verify_credentials.json", "http://api.twitter.com/");
    }

    public TwitterSignerEcho(OAuthUser user, String verifyUrl, String verifyRealm) {
        super(OAuthConsumerTwitter.instance, user, verifyUrl, verifyRealm);
    }
}
