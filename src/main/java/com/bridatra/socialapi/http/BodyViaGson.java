package com.bridatra.socialapi.http;

import com.google.gson.Gson;

import java.lang.reflect.Type;
import java.util.List;

/**
 * Helper class to parse server's responses with Gson automatically
 * @param <T> type to convert the data into
 */
public class BodyViaGson<T> extends co.tophe.gson.BodyViaGson<T> {

    /**
     * Kept false so the Gson wrapper does not retain debug data on parsed responses; both
     * constructors apply it right after super.
     */
    private static final boolean DEBUG_GSON = false;

    /**
     * @see BodyViaGson#BodyViaGson(java.lang.reflect.Type)
     */
    public BodyViaGson(final Type type) {
        super(type);
        enableDebugData(DEBUG_GSON);
    }

    /**
     * @see BodyViaGson#BodyViaGson(Gson, Type)
     */
    public BodyViaGson(Gson gson, Type type) {
        super(gson, type);
        enableDebugData(DEBUG_GSON);
    }

    /**
     * @param dataClass class of objects in the returned list
     * @return a {@link java.util.List} of T by parsing the server's response as a Json list
     */
    public static <T> BodyViaGson<List<T>> asList(final Class<T> dataClass) {
        // The parameterized type carries the element class so Gson can build typed elements
        // instead of generic maps.
        ListParameterizedType type = new ListParameterizedType(dataClass);
        return new BodyViaGson<List<T>>(type);
    }

    /**
     * @param dataClass class of objects in the returned list
     * @return a {@link java.util.List} of T by parsing the server's response as a Json list
     */
    public static <T> BodyViaGson<List<T>> asList(final Gson gson, final Class<T> dataClass) {
        // Same as the single-argument version, but parsing uses the supplied Gson instance and its
        // registered adapters.
        ListParameterizedType type = new ListParameterizedType(dataClass);
        return new BodyViaGson<List<T>>(gson, type);
    }
}
