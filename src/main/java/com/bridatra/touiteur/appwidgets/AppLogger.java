package com.bridatra.touiteur.appwidgets;

import com.bridatra.touiteur.log.PlumeLog;

/**
 * Log of the home screen widgets: every message goes to the app log under the widget provider's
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
        PlumeLog.logVerbose(TouitWidgetProvider.class, msg);
    }

    void d(String msg) {
        PlumeLog.logDebug(TouitWidgetProvider.class, msg);
    }

    void debug(String msg) {
        PlumeLog.logDebug(TouitWidgetProvider.class, msg);
    }

    void info(String msg) {
        PlumeLog.logInfo(TouitWidgetProvider.class, msg);
    }

    void info(String msg, Throwable e) {
        PlumeLog.logInfo(TouitWidgetProvider.class, msg, e);
    }

    void warning(String msg, Throwable e) {
        PlumeLog.logWarning(TouitWidgetProvider.class, msg, e);
    }
}
