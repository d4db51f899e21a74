/*
 * Keeps at most one Parcelable per class key in one process-wide instance, so state can be handed
 * over and taken back once.
 */
package com.bridatra.utils;

import android.os.Parcelable;

import java.util.concurrent.ConcurrentHashMap;

public class StateCache {

    private static StateCache instance;
    public static StateCache get() {
        if (instance == null) {
            instance = new StateCache();
        }
        return instance;
    }

    private StateCache() {
    }

    private ConcurrentHashMap<Class<?>, Parcelable> cache = new ConcurrentHashMap<Class<?>, Parcelable>();

    /**
     * A later push for the same class replaces the earlier object.
     */
    public void push(Class clazz, Parcelable object) {
        synchronized (cache) {
            cache.put(clazz, object);
        }
    }

    /**
     * Removes the entry, so a second pop for the same class returns null.
     */
    public Parcelable pop(Class clazz) {
        synchronized (cache) {
            return cache.remove(clazz);
        }
    }

    public void clear() {
        synchronized (cache) {
            cache.clear();
        }
    }
}
