/*
 * Interceptor that sets the API key given at construction as the Authorization header of each
 * request before passing it down the chain.
 */
package com.elnezo.cuebiqsdk.api;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Signs every request with the SDK's API key.
 */
public class AuthInterceptor implements Interceptor {

    private final String apiKey;

    public AuthInterceptor(String apiKey) {
        this.apiKey = apiKey;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        // header replaces any Authorization value the request already carried.
        Request request = chain.request().newBuilder()
                .header("Authorization", apiKey)
                .build();
        return chain.proceed(request);
    }
}
