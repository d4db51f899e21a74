/*
 * Process-wide singleton that maps widget ids to their WidgetTouitLoader. setWidgetColumn and
 * getOrCreateLoader both run inside a lock on the loaders array. setWidgetColumn creates or
 * retargets a widget's loader, and getTouits returns that loader's current list, first creating a
 * TIMELINE_MENTIONS loader with no account for an unknown widget.
 */
package com.bridatra.touiteur.appwidgets;

import android.os.Build;
import android.util.SparseArray;

import com.bridatra.socialapi.LoadedTouits;
import com.bridatra.touiteur.TouitDatabase;

final class WidgetTouitLoaderCache {
    private static final WidgetTouitLoaderCache instance = new WidgetTouitLoaderCache();

    final SparseArray<WidgetTouitLoader> loaders = new SparseArray<>();

    private WidgetTouitLoaderCache() {
    }

    static WidgetTouitLoaderCache getInstance() {
        return instance;
    }

    private WidgetTouitLoader getOrCreateLoader(int widgetId) {
        synchronized (loaders) {
            WidgetTouitLoader loader = loaders.get(widgetId);

            if (loader == null) {
                // Unknown widgets get a TIMELINE_MENTIONS column with a null account.
                loader = new WidgetTouitLoader(new WidgetColumn(WidgetColumnType.TIMELINE_MENTIONS, null));
                loaders.put(widgetId, loader);
            }

            return loader;
        }
    }

    void setWidgetColumn(int widgetId, WidgetColumn column) throws TouitDatabase.TouitQueryException {
        synchronized (loaders) {
            WidgetTouitLoader loader = loaders.get(widgetId);

            if (loader == null) {
                AppLogger.getInstance().debug("creating widget #" + widgetId);
                loader = new WidgetTouitLoader(column);
                loaders.put(widgetId, loader);
                AppLogger.getInstance().debug("added widget #" + widgetId);
            } else {
                // The column is swapped only when it differs from the stored one, so an equal
                // column keeps the existing object; below Honeycomb the page is reloaded either
                // way.
                if ((loader.column == null && column != null) || (loader.column != null && !loader.column.equals(column))) {
                    loader.column = column;
                }
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                    loader.loadTouits();
                }
            }
        }
    }

    LoadedTouits getTouits(int widgetId) {
        // Returns the list as it stands; on newer releases it stays empty until loadTouits is
        // called on the loader.
        return getOrCreateLoader(widgetId).touits;
    }
}
