package com.bridatra.media;

import org.json.JSONObject;

public final class JsonUtils {
    /**
     * Get JSON String or null if the key is absent
     * This doesn't throw like JsonObject.getString
     */
    public static String getJsonString(String key, JSONObject object) {
        // opt returns null for a missing key; an explicit JSON null also gives null; other values
        // are turned into strings, so a number comes back as its text.
        Object o = object.opt(key);
        return o != null && o != JSONObject.NULL ? o.toString() : null;
    }
}
