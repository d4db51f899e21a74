package com.bridatra.touiteur.appwidgets;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;

import com.bridatra.touiteur.log.PlumeLog;

/**
 * Log of the home screen widgets: every message goes to the app log under this class's
 * tag.
 */
public final class AppLogger {
    private static final AppLogger instance = new AppLogger();

    private AppLogger() {
    }

    static AppLogger getInstance() {
        return instance;
    }

    /**
     * Asks every home screen widget of this app to reload its touits: the list data changed, and
     * an update of its provider.
     * @param newTouitCount touits received since the last notification
     * @param periodic true when the refresh only comes from elapsed time: nothing new, nothing to redraw
     */
    public static void updateWidgets(Context context, int newTouitCount, boolean periodic) {
        // A periodic refresh with new touits still updates; only one with nothing new is skipped.
        if (periodic && newTouitCount == 0) {
            return;
        }
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // On a device with no widget manager, nothing is done.
        if (manager == null) {
            return;
        }
        for (AppWidgetProviderInfo provider : manager.getInstalledProviders()) {
            // getInstalledProviders() lists the widgets of every app; only this app's providers
            // are kept.
            if (provider.provider == null || !context.getPackageName().equals(provider.provider.getPackageName())) {
                continue;
            }
            int[] widgetIds = manager.getAppWidgetIds(provider.provider);
            // Providers with no widget placed are skipped, so no broadcast is sent for them.
            if (widgetIds != null && widgetIds.length > 0) {
                instance.d("update " + widgetIds.length + " widgets of " + provider.provider.getClassName() + " with " + newTouitCount + " new touits");
                // Only list views with the id android.R.id.list reload their data.
                manager.notifyAppWidgetViewDataChanged(widgetIds, android.R.id.list);
                // widgets without a list redraw on an update of their provider
                context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider.provider)
                        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIds));
            }
        }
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
