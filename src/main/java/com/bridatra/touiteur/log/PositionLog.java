/*
 * Debug tracing for saving and restoring positions. The save and load helpers always print their
 * origin under the class name, while each line under the POSITION_ACTION tag prints only when the
 * static enabled flag is true.
 */
package com.bridatra.touiteur.log;

import android.util.Log;

public class PositionLog {
    private static PositionLog instance;
    private static String tag = "POSITION_ACTION";
    private static boolean enabled;

    /**
     * Lazily creates one shared instance on the first call. logSave and logLoad call it for that
     * side effect; logQuickSave does not.
     */
    public static PositionLog getInstance() {
        if (instance == null) {
            instance = new PositionLog();
        }
        return instance;
    }

    public static void logQuickSave(String origin) {
        // The origin is appended directly after the bracketed label, with no separator.
        Log.d(PositionLog.class.getName(), "[ quick save ]" + origin);
        logSavePosition();
    }
    public static void logSave(String origin) {
        Log.d(PositionLog.class.getName(), "[ save ]" + origin);
        getInstance();
        logSavePosition();
    }
    private static void logSavePosition() {
        // All output under the POSITION_ACTION tag depends on this flag.
        if(enabled) {
            Log.d(tag, "logSavePosition");
        }
    }
    public static void logLoad(String origin) {
        Log.d(PositionLog.class.getName(), "[ load ]" + origin);
        getInstance();
        logRestorePosition();
    }
    private static void logRestorePosition() {
        if(enabled) {
            Log.d(tag, "logRestorePosition");
        }
    }
    public static void logInitLoader() {
        if(enabled) {
            Log.d(tag, "------------logInitLoader-------------");
        }
    }

    public static void logReinitLoader() {
        if(enabled) {
            Log.d(tag, "----------logReinitLoader-------------");
        }
    }

    public static void logUseNewResult() {
        if(enabled) {
            Log.d(tag, "logUseNewResult");
        }
    }

    public static void logAddVirtualLayer() {
        if(enabled) {
            Log.d(tag, "logAddVirtualLayer");
        }
    }
}
