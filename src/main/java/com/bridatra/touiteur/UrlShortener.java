/*
 * Contract for a URL shortener: builds a Callable giving the shortened URL and handles its
 * failures.
 */
package com.bridatra.touiteur;

import android.content.Context;

import java.util.concurrent.Callable;

public interface UrlShortener {

    Callable<String> getShortenRequest(String url);

    /**
     * The Callable from getShortenRequest comes back as requestCookie, so an implementation can
     * match the error to its request.
     */
    void onShortenError(final Callable<String> requestCookie, final Throwable throwable, Context context);

}
