package com.valsalor.dvsdk.utils;

/**
 * States of an ad flow; the ordinals are what is stored per ad id.
 */
public enum FlowStateDefinition {
    /**
     * Stored ordinals depend on this order; new states go at the end.
     */
    adStoppedDef,
    adLoadedDef,
    adStartedDef,
    adPausedDef;

    public static FlowStateDefinition fromInteger(Integer value) {
        // Null or out-of-range values map to null rather than throwing.
        if (value == null || value < 0 || value >= values().length) {
            return null;
        }
        return values()[value];
    }
}
