/*
 * Plain data holder pairing a URL with its cookie name-to-value map, kept in JSON by the cookie
 * store.
 */
package com.bridatra.touiteur.pictures.cookies;

import java.util.HashMap;

public final class CookieEntry {
    public String url;
    /**
     * Starts empty so a new entry never has a null map.
     */
    public HashMap<String, String> cookies = new HashMap<String, String>();

    @Override
    public final String toString() {
        return "CookiesEntry{"
                + "url='" + url + '\''
                + ", cookies=" + cookies
                + '}';
    }
}
