package com.elnezo.cuebiqsdk.model.manager;

import c.HttpClient;
import c.HttpClientBuilder;

import com.elnezo.cuebiqsdk.api.ApiConfiguration;
import com.elnezo.cuebiqsdk.api.AuthInterceptor;
import com.elnezo.cuebiqsdk.api.Environment;
import com.elnezo.cuebiqsdk.api.GzipRequestInterceptor;
import com.elnezo.cuebiqsdk.api.HttpLoggingInterceptor;

public class OkHttpProvider {
    private static HttpClient mOkHttpClient;

    public static void initOkHttpClient(String apiKey) {
        HttpClientBuilder httpClientBuilder = new HttpClientBuilder();

        // The API key is fixed into the client, so a new key needs another initOkHttpClient call.
        httpClientBuilder.addInterceptor(new AuthInterceptor(apiKey));

        //adding gzip Interceptor
        httpClientBuilder.addInterceptor(new GzipRequestInterceptor());

        // request bodies are only logged outside production
        httpClientBuilder.addInterceptor(
                new HttpLoggingInterceptor()
                        .setLevel(ApiConfiguration.workingEnvironment == Environment.PRODUCTION ? HttpLoggingInterceptor.Level.NONE : HttpLoggingInterceptor.Level.BODY));

        mOkHttpClient = httpClientBuilder.build();
    }

    public static HttpClient get() {
        // Returns null until initOkHttpClient has run; each later init call swaps in a new client.
        return mOkHttpClient;
    }
}
