/*
 * Stand-in for ExoPlayer's DefaultHttpDataSource (exoplayer 2.x is not served by the registry):
 * keeps its settings and request properties; there is no player here to read from it.
 */
package com.google.android.exoplayer2.upstream;

import com.google.android.exoplayer2.util.Predicate;

import java.util.HashMap;
import java.util.Map;

/**
 * Settings are only stored: ExoPlayer's class applies them to each connection and rejects a
 * response whose content type the predicate refuses, but here no connection opens and the
 * predicate is never evaluated.
 */
public class DefaultHttpDataSource implements HttpDataSource {

    private final String userAgent;
    private final Predicate<String> contentTypePredicate;
    private final TransferListener<? super DataSource> listener;
    private final int connectTimeoutMillis;
    private final int readTimeoutMillis;
    private final boolean allowCrossProtocolRedirects;
    private final Map<String, String> requestProperties = new HashMap<>();

    public DefaultHttpDataSource(String userAgent, Predicate<String> contentTypePredicate,
                                 TransferListener<? super DataSource> listener, int connectTimeoutMillis,
                                 int readTimeoutMillis, boolean allowCrossProtocolRedirects) {
        this.userAgent = userAgent;
        this.contentTypePredicate = contentTypePredicate;
        this.listener = listener;
        this.connectTimeoutMillis = connectTimeoutMillis;
        this.readTimeoutMillis = readTimeoutMillis;
        this.allowCrossProtocolRedirects = allowCrossProtocolRedirects;
    }

    @Override
    public void setRequestProperty(String name, String value) {
        requestProperties.put(name, value);
    }

    public Map<String, String> getRequestProperties() {
        return requestProperties;
    }
}
