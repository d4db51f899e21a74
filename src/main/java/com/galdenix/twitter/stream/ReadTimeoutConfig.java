/*
 * HTTP configuration whose only override is a read timeout of 90 * 1000 = 90000 milliseconds for
 * every request, shared through one INSTANCE.
 */
package com.galdenix.twitter.stream;

import co.tophe.BasicHttpConfig;
import co.tophe.HttpRequestInfo;

public final class ReadTimeoutConfig extends BasicHttpConfig {

    public static final ReadTimeoutConfig INSTANCE = new ReadTimeoutConfig();

    private ReadTimeoutConfig() {
    }

    @Override
    public int getReadTimeout(HttpRequestInfo request) {
        return 90 * 1000; // 90 seconds
    }
}
