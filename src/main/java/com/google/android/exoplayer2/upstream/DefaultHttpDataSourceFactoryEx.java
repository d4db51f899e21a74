/*
 * Creates DefaultHttpDataSource instances that all share one user agent, transfer listener,
 * connect and read timeouts and cross-protocol redirect setting. When a cookie map is supplied,
 * each created data source gets a single Cookie request header built from it. createDataSource
 * sets no request property other than Cookie.
 */
package com.google.android.exoplayer2.upstream;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class DefaultHttpDataSourceFactoryEx implements HttpDataSource.Factory {
    private final String userAgent;
    private final TransferListener<? super DataSource> listener;
    private final int connectTimeoutMillis;
    private final int readTimeoutMillis;
    private final boolean allowCrossProtocolRedirects;

    /**
     * Null unless the cookie constructor is used; the map reference itself is stored, so later
     * changes to it affect data sources created afterwards.
     */
    private HashMap<String, String> defaultCookies;

    public DefaultHttpDataSourceFactoryEx(String userAgent) {
        this(userAgent, (TransferListener) null);
    }

    public DefaultHttpDataSourceFactoryEx(String userAgent, TransferListener<? super DataSource> listener) {
        // Defaults are 8000 ms for connecting and for reading, with cross-protocol redirects
        // disabled.
        this(userAgent, listener, 8000, 8000, false);
    }

    // Cookies sent with every request of the created data sources
    public DefaultHttpDataSourceFactoryEx(String userAgent, TransferListener<? super DataSource> listener,
                                          HashMap<String, String> defaultCookies) {
        this(userAgent, listener, 8000, 8000, false);
        // Assigned after the delegated constructor, which does not touch the cookies.
        this.defaultCookies = defaultCookies;
    }

    public DefaultHttpDataSourceFactoryEx(String userAgent, TransferListener<? super DataSource> listener,
        int connectTimeoutMillis, int readTimeoutMillis, boolean allowCrossProtocolRedirects) {
        this.userAgent = userAgent;
        this.listener = listener;
        this.connectTimeoutMillis = connectTimeoutMillis;
        this.readTimeoutMillis = readTimeoutMillis;
        this.allowCrossProtocolRedirects = allowCrossProtocolRedirects;
    }

    @Override
    public void setDefaultRequestProperty(String name, String value) {
    }

    @Override
    public void clearDefaultRequestProperty(String name) {
    }

    @Override
    public void clearAllDefaultRequestProperties() {
    }

    @Override
    public DefaultHttpDataSource createDataSource() {

        DefaultHttpDataSource ds = new DefaultHttpDataSource(this.userAgent, null, this.listener,
                this.connectTimeoutMillis, this.readTimeoutMillis, this.allowCrossProtocolRedirects);

        // Join the cookies as "key=value" pairs separated by ';'
        if (null != defaultCookies && !defaultCookies.isEmpty()) {

            String cookieHeader = "";
            // Entries follow HashMap iteration order, not insertion order; for {a=1, b=2} the
            // header could be "a=1;b=2" or "b=2;a=1".
            Iterator<Map.Entry<String, String>> it = defaultCookies.entrySet().iterator();
            while (it.hasNext()) {

                // The separator goes before every entry except the first, so there is no leading
                // or trailing ';' and no space after it.
                if (cookieHeader.length() > 0) cookieHeader += ";";

                Map.Entry<String, String> entry = it.next();
                cookieHeader += entry.getKey() + "=" + entry.getValue();

            }
            // Set on each new data source, so every request it makes carries the same cookies.
            ds.setRequestProperty("Cookie", cookieHeader);
        }

        return ds;
    }
}
