package com.valsalor.dvsdk.entities;

import org.json.JSONObject;

/**
 * The visit response: the impression id the server gives this ad, used by every later event.
 */
public class Visit {
    private final String impressionId;

    public Visit(JSONObject json) {
        // A missing impid gives an empty id and never null, so equals and hashCode cannot throw.
        this.impressionId = json.optString("impid", "");
    }

    public String getImpressionId() {
        return impressionId;
    }

    @Override
    public boolean equals(Object o) {
        // Two visits with the same impression id are equal, even when they came from different
        // responses.
        return o instanceof Visit && impressionId.equals(((Visit) o).impressionId);
    }

    @Override
    public int hashCode() {
        return impressionId.hashCode();
    }
}
