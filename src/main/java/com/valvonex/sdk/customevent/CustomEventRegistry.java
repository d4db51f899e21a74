/*
 * Tracks active custom events in one static set, guarded by synchronizing on that set.
 */
package com.valvonex.sdk.customevent;

import java.util.HashSet;
import java.util.Set;

public final class CustomEventRegistry {
    private static final Set<CustomEvent> activeEvents = new HashSet<>();

    /**
     * Returns false for null or for an event already in the set.
     */
    public static boolean register(CustomEvent customEvent) {
        if (customEvent == null)
            return false;

        synchronized (activeEvents) {
            return activeEvents.add(customEvent);
        }
    }

    public static void unregister(CustomEvent customEvent) {
        if (customEvent == null)
            return;

        synchronized (activeEvents) {
            activeEvents.remove(customEvent);
        }
    }
}
