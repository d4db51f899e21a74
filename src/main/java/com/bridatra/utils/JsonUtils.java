/*
 * Reads a JSON field as a string, giving null for both a missing key and an explicit JSON null.
 */
package com.bridatra.utils;

import org.json.JSONObject;

public class JsonUtils {

    public static String jsonGet(String name, JSONObject data)
    {
        Object value = data.opt(name);
        if (value == null || value == JSONObject.NULL) return null;
        else return value.toString();
    }
}
