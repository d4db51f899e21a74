package com.bridatra.touiteur.pictures.metadata2;

import android.net.Uri;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * One shared OkHttp client so every metadata fetch reuses its connection pool and user agent.
 */
public final class HttpClient {
    private static HttpClient instance = new HttpClient();

    public static HttpClient getInstance() {
        return instance;
    }

    OkHttpClient client;

    private HttpClient() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        UserAgentInterceptor userAgentInterceptor = new UserAgentInterceptor("Plume;6.30.22;630852");
        // Registers the interceptor so every request through this client carries the fixed user
        // agent string.
        builder.addInterceptor(userAgentInterceptor);
        client = builder.build();

    }

    /**
     * Synchronous fetch to read data from the url and return the data of the response body as a string.
     * Caller should handle failures such network errors.
     * @param uri the uri to fetch
     * @return string response, or null if the response was not successful
     * @throws IOException
     */
    public final String fetchText(Uri uri) throws IOException {
        Request request = new Request.Builder().url(uri.toString()).build();
        // Runs the call on the calling thread and blocks until the response arrives, so never call
        // this from the UI thread.
        Response response = client.newCall(request).execute();
        // Only a successful status reads the body; other statuses return null rather than
        // throwing.
        if (response.isSuccessful()) {
            ResponseBody responseBody = response.body();
            return responseBody.string();
        } else {
            // Not a network failure.
            response.close();
            return null;
        }
    }
}
