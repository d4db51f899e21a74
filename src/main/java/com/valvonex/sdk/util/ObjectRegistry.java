/*
 * Process-wide map from string keys to objects, with each access synchronized on the map; put
 * replaces any earlier value for the key, and get returns null for an unknown key.
 */
package com.valvonex.sdk.util;

import java.util.HashMap;
import java.util.Map;

public final class ObjectRegistry {

    private static Map<String, Object> registry = new HashMap<>();

    public static void put(String key, Object obj) {

        synchronized (registry) {
            registry.put(key, obj);
        }
    }

    public static Object get(String key) {

        synchronized (registry) {
            return registry.get(key);
        }
    }

    public static void remove(String key) {

        synchronized (registry) {
            registry.remove(key);
        }
    }
}
