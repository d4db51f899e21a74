/*
 * Builds one shared OkHttp client whose requests pass through auth, gzip and logging interceptors,
 * and hands it out statically; initOkHttpClient must run before get, which otherwise returns null.
 */
package com.elnezo.cuebiqsdk.model.manager;

import okhttp3.OkHttpClient;

import com.elnezo.cuebiqsdk.api.ApiConfiguration;
import com.elnezo.cuebiqsdk.api.AuthInterceptor;
import com.elnezo.cuebiqsdk.api.Environment;
import com.elnezo.cuebiqsdk.api.GzipRequestInterceptor;
import com.elnezo.cuebiqsdk.api.HttpLoggingInterceptor;

public class OkHttpProvider {
    /**
     * Each init call replaces this, so clients fetched earlier keep the old API key.
     */
    private static OkHttpClient mOkHttpClient;

    public static void initOkHttpClient(String apiKey) {
        OkHttpClient.Builder httpClientBuilder = new OkHttpClient.Builder();

        // Added first, so the gzip and logging interceptors see the request it produces.
        httpClientBuilder.addInterceptor(new AuthInterceptor(apiKey));

        //adding gzip Interceptor
        httpClientBuilder.addInterceptor(new GzipRequestInterceptor());

        // request bodies are only logged outside production
        httpClientBuilder.addInterceptor(
                new HttpLoggingInterceptor()
                        .setLevel(ApiConfiguration.workingEnvironment == Environment.PRODUCTION ? HttpLoggingInterceptor.Level.NONE : HttpLoggingInterceptor.Level.BODY));

        mOkHttpClient = httpClientBuilder.build();
    }

    public static OkHttpClient get() {
        return mOkHttpClient;
    }
}
