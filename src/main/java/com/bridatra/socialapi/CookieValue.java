/*
 * Holds one cookie as a key, an optional value and an expiration time, and decides whether it has
 * expired by comparing that time with the Twitter consumer's server time.
 */
package com.bridatra.socialapi;

import com.bridatra.http.twitter.OAuthConsumerTwitter;

public class CookieValue {
    /**
     * Compared directly with getServerTime, so both must use the same unit; 0 is the value that
     * never expires.
     */
    public final long expiration;
    private final String key;
    private final String value;

    /**
     * Easy cookie wrapper
     * @param cookie
     * @param cookieExpirationInMillisendSeconds
     */
    public CookieValue(String cookie, long cookieExpirationInMillisendSeconds) {
        // The text is split at the first '=' only, so "a=b=c" gives key "a" and value "b=c". With no
        // '=', the value is null.
        String[] splitKeyValue = cookie.split("=", 2);
        if (splitKeyValue.length >= 2) {
            key = splitKeyValue[0];
            value = splitKeyValue[1];
        } else {
            key = splitKeyValue[0];
            value = null;
        }
        expiration = cookieExpirationInMillisendSeconds;
    }

    public final long getExpiration() {
        return expiration;
    }

    public boolean isExpired() {
        // An expiration of 0 means no expiration. Otherwise it is compared with the Twitter
        // consumer's server time.
        return expiration!=0 && expiration<= OAuthConsumerTwitter.instance.getServerTime();
    }

    public final String getKey() {
        return key;
    }

    @Override
    public String toString() {
        // Rebuilds the text from its parts: "a=b=c" comes back as "a=b=c", "a=" keeps an empty
        // value and comes back as "a=", and "a" comes back as "a".
        return value==null?key:(key+'='+value);
    }

    @Override
    public boolean equals(Object o) {
        if (o==this)
            return true;

        if (!(o instanceof CookieValue))
            return false;

        CookieValue other = (CookieValue) o;
        // Compares expiration plus the key=value text.
        if (other.expiration != this.expiration
        || other.toString().equals(toString()) == false)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, with the long folded into an int the way
        // Long.hashCode does it, so equal cookies get equal hashes.
        return toString().hashCode() * 31 + (int) (expiration ^ (expiration >>> 32));
    }
}
