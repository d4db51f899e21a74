/*
 * Reads the level once per request and, unless it is NONE, writes debug log lines for the outgoing
 * request and for the response, along with the time the call took.
 */
package com.elnezo.cuebiqsdk.api;

import android.util.Log;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;
import okio.Buffer;

/**
 * Logs requests and responses: NONE logs nothing, BASIC the request line and response status,
 * BODY also the request body.
 */
public class HttpLoggingInterceptor implements Interceptor {

    private static final String TAG = "CuebiqHttp";

    public enum Level {
        NONE,
        BASIC,
        BODY
    }

    /**
     * Volatile, so a level set on one thread is seen by calls running on others; setLevel returns
     * this for chaining.
     */
    private volatile Level level = Level.NONE;

    public HttpLoggingInterceptor setLevel(Level level) {
        this.level = level;
        return this;
    }

    public Level getLevel() {
        return level;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Level level = this.level;
        Request request = chain.request();
        if (level == Level.NONE) {
            return chain.proceed(request);
        }
        Log.d(TAG, "--> " + request.method() + ' ' + request.url());
        if (level == Level.BODY && request.body() != null) {
            // The body is written into an in-memory buffer and logged as UTF-8 text.
            Buffer buffer = new Buffer();
            request.body().writeTo(buffer);
            Log.d(TAG, buffer.readUtf8());
        }
        long start = System.nanoTime();
        Response response = chain.proceed(request);
        // Elapsed nanoseconds divided by one million give whole milliseconds, so 2,500,000 ns logs
        // as 2ms.
        long tookMs = (System.nanoTime() - start) / 1000000L;
        Log.d(TAG, "<-- " + response.code() + ' ' + response.request().url() + " (" + tookMs + "ms)");
        return response;
    }
}
