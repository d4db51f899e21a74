package com.bridatra.touiteur.appwidgets;

import com.bridatra.touiteur.log.PlumeLog;

/**
 * Log of the home screen widgets: every message goes to the app log under this class's
 * tag.
 */
final class AppLogger {
    private static final AppLogger instance = new AppLogger();

    private AppLogger() {
    }

    static AppLogger getInstance() {
        return instance;
    }

    void verbose(String msg) {
        PlumeLog.logVerbose(AppLogger.class, msg);
    }

    void d(String msg) {
        PlumeLog.logDebug(AppLogger.class, msg);
    }

    void debug(String msg) {
        PlumeLog.logDebug(AppLogger.class, msg);
    }

    void info(String msg) {
        PlumeLog.logInfo(AppLogger.class, msg);
    }

    void info(String msg, Throwable e) {
        PlumeLog.logInfo(AppLogger.class, msg, e);
    }

    void warning(String msg, Throwable e) {
        PlumeLog.logWarning(AppLogger.class, msg, e);
    }
}
