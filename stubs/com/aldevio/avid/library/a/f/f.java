/*
 * Stand-in for the AVID viewability library's (by IAS, not served by the registry) partner description:
 * only the constructor VideoWebView calls, kept plain.
 */
package com.aldevio.avid.library.a.f;

public class f {

    private final String version;
    private final boolean deferred;

    public f(String version, boolean deferred) {
        this.version = version;
        this.deferred = deferred;
    }
}
