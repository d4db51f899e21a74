/*
 * Signs Twitter requests with OAuth 1, pairing the shared Twitter consumer with the given user's
 * token and secret.
 */
package com.bridatra.http.twitter;

import co.tophe.signed.OAuthUser;
import co.tophe.signed.oauth1.RequestSignerOAuth1;

public class TwitterSigner extends RequestSignerOAuth1 {
    public TwitterSigner(OAuthUser user) {
        super(OAuthConsumerTwitter.instance, user);
    }
}
