/*
 * Reads typed values out of a JSONObject through one generic path, getParam. If the key exists, a
 * small parser reads it. If the key is missing, the caller's default is returned, or
 * MissingPropertyException is thrown when that default is null. Each typed helper supplies a
 * parser for its type: an anonymous one for scalars, and StringArrayParser or IntArrayParser for
 * arrays.
 */
package com.garrotor.advert.internal;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtils {

    public interface JSONParse<T> {
        T get(JSONObject jsonObj) throws JSONException;
    }

    /**
     * A present key is always parsed, even when a default is given, so a wrongly typed value
     * throws JSONException instead of falling back. A null default makes the key required.
     */
    public static <T> T getParam(JSONObject jsonObject, String key, T defValue, JSONParse<T> parse) throws MissingPropertyException, JSONException {
        if (jsonObject.has(key)) {
            defValue = parse.get(jsonObject);
        } else if (defValue == null) {
            throw new MissingPropertyException(key);
        }

        return defValue;
    }

    public static int getIntParam(JSONObject jsonObject, final String key) throws JSONException, MissingPropertyException {
        // Passing a null default makes a missing key throw MissingPropertyException.
        return getIntParam(jsonObject, key, null);
    }

    public static int getIntParam(JSONObject jsonObject, final String key, Integer defValue) throws JSONException, MissingPropertyException {
        return getParam(jsonObject, key, defValue, new JSONParse<Integer>() {
            public Integer get(JSONObject jsonObj) throws JSONException {
                return jsonObj.getInt(key);
            }
        });
    }

    public static int[] getIntArray(JSONObject jsonObject, String key) throws JSONException, MissingPropertyException {
        // The default is an empty array, never null, so a missing key yields an empty array and
        // this never throws MissingPropertyException.
        return getParam(jsonObject, key, new int[0], new IntArrayParser(key));
    }

    public static String getStringParam(JSONObject jsonObject, final String key) throws JSONException, MissingPropertyException {
        return getStringParam(jsonObject, key, null);
    }

    public static String getStringParam(JSONObject jsonObject, final String key, String defValue) throws JSONException, MissingPropertyException {
        return getParam(jsonObject, key, defValue, new JSONParse<String>() {
            public String get(JSONObject jsonObj) throws JSONException {
                return jsonObj.getString(key);
            }
        });
    }

    public static String[] getStringArray(JSONObject jsonObject, String key) throws JSONException, MissingPropertyException {
        return getParam(jsonObject, key, new String[0], new StringArrayParser(key));
    }

    public static boolean getBooleanParam(JSONObject jsonObject, String key) throws JSONException, MissingPropertyException {
        return getBooleanParam(jsonObject, key, null);
    }

    /**
     * Returns a boxed Boolean, so with a non-null default the result is never null.
     */
    public static Boolean getBooleanParam(JSONObject jsonObject, final String key, Boolean defValue) throws JSONException, MissingPropertyException {
        return getParam(jsonObject, key, defValue, new JSONParse<Boolean>() {
            public Boolean get(JSONObject jsonObj) throws JSONException {
                return jsonObj.getBoolean(key);
            }
        });
    }

    static class StringArrayParser implements JSONParse<String[]> {
        private final String key;

        public StringArrayParser(String key) {
            this.key = key;
        }

        public String[] get(JSONObject jsonObj) throws JSONException {
            return parseStringArray(jsonObj);
        }

        /**
         * Copies each element into a new array of the same length; getJSONArray and getString
         * throw JSONException on a value of the wrong type.
         */
        public String[] parseStringArray(JSONObject rulesJson) throws JSONException {
            JSONArray array = rulesJson.getJSONArray(key);
            int len = array.length();
            String[] results = new String[len];
            for (int i = 0; i < len; i++) {
                results[i] = array.getString(i);
            }
            return results;
        }
    }

    static class IntArrayParser implements JSONParse<int[]> {
        private final String key;

        public IntArrayParser(String key) {
            this.key = key;
        }

        public int[] get(JSONObject jsonObj) throws JSONException {
            return parseIntArray(jsonObj);
        }

        public int[] parseIntArray(JSONObject rulesJson) throws JSONException {
            JSONArray array = rulesJson.getJSONArray(key);
            int len = array.length();
            int[] results = new int[len];
            for (int i = 0; i < len; i++) {
                results[i] = array.getInt(i);
            }
            return results;
        }
    }
}
