/*
 * Identifies an item by an integer code and a string key, and records its creation time so callers
 * can test its age against a time-to-live.
 */
package com.valvonex.sdk.device;

import android.text.TextUtils;

import java.util.UUID;

public final class TimedToken {
    private Integer code;
    public String key;

    private long createdAtMillis;


    public TimedToken(Integer code, String optionalKey) {
        // A null code becomes 0 and a null or empty key becomes a random UUID string, so both
        // fields start non-null for hashCode and equals.
        this.code = (code == null ? 0 : code);

        this.key = (TextUtils.isEmpty(optionalKey) ? UUID.randomUUID().toString() : optionalKey);

        createdAtMillis = System.currentTimeMillis();
    }

    /**
     * The test is strictly greater: created at 1000 ms with ttl 500, the token is still valid at
     * 1500 and expired at 1501.
     */
    public final boolean isExpired(long ttl) {
        return System.currentTimeMillis() - createdAtMillis > ttl;
    }


    @Override
    public final int hashCode() {
        return 31 * (217 + code.intValue()) + key.hashCode();
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TimedToken timedToken = (TimedToken) o;

        return code.equals(timedToken.code) && key.equals(timedToken.key);
    }


}
