// Stand-in for the AdMarvel SDK (com.admarvel), which cannot be had here: only the members the
// AdMarvel speech kit adapter calls.
package com.admarvel.speechkit.speech;

import java.lang.ref.WeakReference;

/** Base of the JavaScript interface that an AdMarvel ad web view offers for speech. */
public abstract class Abstract {

    protected WeakReference adMarvelInternalWebViewReference;

    public abstract void stopAllListeners();

    /** Trims the URL and gives it a scheme when it has none. */
    protected String noramlizeUrl(String url) {
        if (url == null) {
            return null;
        }
        url = url.trim();
        if (url.startsWith("//")) {
            return "https:" + url;
        }
        if (!url.contains("://")) {
            return "http://" + url;
        }
        return url;
    }
}
