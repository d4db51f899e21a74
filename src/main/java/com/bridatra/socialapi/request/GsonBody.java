/*
 * Gson-backed response body parsers, with helpers that build a List<T> type for JSON arrays.
 */
package com.bridatra.socialapi.request;

import co.tophe.gson.BodyViaGson;
import com.bridatra.socialapi.http.ListParameterizedType;

import com.google.gson.Gson;

import java.lang.reflect.Type;
import java.util.List;

public class GsonBody<T> extends BodyViaGson<T> {
    /**
     * Passed to enableDebugData by both constructors, so debug data stays off.
     */
    private final static boolean DEBUG_GSON = false;

    public GsonBody(Type type) {
        super(type);
        enableDebugData(DEBUG_GSON);
    }

    public GsonBody(Gson gson, Type type) {
        super(gson, type);
        enableDebugData(DEBUG_GSON);
    }

    /**
     * For example, asList(FacebookUser.class) parses a JSON array into a List<FacebookUser>.
     */
    public static <T> GsonBody<List<T>> asList(Class<T> type) {
        ListParameterizedType listType = new ListParameterizedType(type);
        return new GsonBody<>(listType);
    }

    public static <T> GsonBody<List<T>> asList(Gson gson, Class<T> type) {
        ListParameterizedType listType = new ListParameterizedType(type);
        return new GsonBody<>(gson, listType);
    }
}
