/*
 * OkHttp interceptor that sets a fixed User-Agent header on each outgoing request before passing
 * it down the chain.
 */
package com.bridatra.touiteur.pictures.metadata2;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

final class UserAgentInterceptor implements Interceptor {
    private final String userAgent;

    public UserAgentInterceptor(String userAgent) {
        this.userAgent = userAgent;
    }

    @Override
    public final Response intercept(Interceptor.Chain chain) throws IOException {
        Request originalRequest = chain.request();
        // header() replaces any existing User-Agent rather than adding a second one; requests are
        // immutable, so a rebuilt copy is sent.
        Request requestWithUserAgent = originalRequest.newBuilder()
                .header("User-Agent", userAgent)
                .build();
        return chain.proceed(requestWithUserAgent);
    }
}
