/*
 * Builds GET requests whose response body comes back as an InputStream. The request is signed for
 * the given account when the account's user belongs to the Twitter or Facebook network. For any
 * other network it is the plain request from HttpClientLoader. getRequest picks the builder by
 * comparing the user's network class, so supporting another network means adding a branch there.
 */
package com.bridatra.touiteur.pictures.levelup;

import co.tophe.TypedHttpRequest;
import co.tophe.parser.XferTransformResponseInputStream;

import com.bridatra.http.facebook.HttpFacebookRequest;
import com.bridatra.http.twitter.HttpTwitterRequest;
import com.bridatra.socialapi.Account;
import com.bridatra.socialapi.facebook.FacebookNetwork;
import com.bridatra.socialapi.facebook.FacebookResult;
import com.bridatra.socialapi.twitter.TwitterNetwork;
import com.galdenix.twitter.TwitterResult;

import java.io.InputStream;

/**
 * OAuth HTTP fetcher
 */
public class OAuthLoader extends HttpClientLoader {

    private final Account<?> account;
    /**
     * Both handlers are static, so every loader shares them. Each wraps the same transform that
     * hands the response body back as a stream.
     */
    private static final TwitterResult<InputStream> twitterHandler = new TwitterResult<InputStream>(XferTransformResponseInputStream.INSTANCE);
    private static final FacebookResult<InputStream> facebookHandler = new FacebookResult<InputStream>(XferTransformResponseInputStream.INSTANCE);

    /**
     * @param account associated account with the request
     */
    public OAuthLoader(Account<?> account) {
        this.account = account;
    }

    /**
     * Creates a signed request
     * @param serverUrl the server URL
     * @return HTTP request
     */
    @Override
    public TypedHttpRequest<InputStream, ?> getRequest(String serverUrl) {
        TypedHttpRequest<InputStream, ?> request = null;

        // Exact class comparison with ==, so a subclass of TwitterNetwork or FacebookNetwork falls
        // through to the unsigned request.
        if (account.getUser().getNetworkClass() == TwitterNetwork.class) {
            // The raw Account cast lets the wildcard-typed account fit the builder's generic
            // parameter.
            request = new HttpTwitterRequest.Builder<>((Account) account)
                    .setResponseHandler(twitterHandler)
                    .setUrl(serverUrl)
                    .build();
        } else if (account.getUser().getNetworkClass() == FacebookNetwork.class) {
            request = new HttpFacebookRequest.Builder<>((Account) account)
                    .setResponseHandler(facebookHandler)
                    .setUrl(serverUrl)
                    .build();
        } else {
            request = super.getRequest(serverUrl);
        }

        return request;
    }
}
