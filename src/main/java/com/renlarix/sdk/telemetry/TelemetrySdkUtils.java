/*
 * Static helpers that fill a telemetry extras map, merging repeated values under one key.
 */
package com.renlarix.sdk.telemetry;

import kotlin.jvm.internal.Intrinsics;

import java.util.Map;

public final class TelemetrySdkUtils {
    public static final TelemetrySdkUtils INSTANCE = new TelemetrySdkUtils();

    private TelemetrySdkUtils() {
    }

    public static final void appendValueToExtras(Map<String, String> extras, String keyName, String valueToAppend) {
        if (!extras.containsKey(keyName)) {
            extras.put(keyName, valueToAppend);
        } else {
            // An existing key keeps its old text with the new value joined after a comma and
            // space, so "a" then "b" gives "a, b".
            extras.put(keyName, Intrinsics.stringPlus(extras.get(keyName), (Object) (", " + valueToAppend)));
        }
    }

    public static final String booleanToString(boolean booleanValue) {
        return booleanValue ? "true" : "false";
    }
}
