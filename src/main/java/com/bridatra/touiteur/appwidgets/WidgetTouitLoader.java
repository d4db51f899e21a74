/*
 * Holds an in-memory page of touits for one widget column. It starts with an empty newest-first
 * list and replaces it with a database page each time loadTouits runs; the constructor calls
 * loadTouits itself only below Honeycomb, so on newer releases the list stays empty until a caller
 * loads it. The column type picks the touit types, page size and pool, matching the choices
 * WidgetListFactory makes for its cursor.
 */
package com.bridatra.touiteur.appwidgets;

import android.os.Build;

import com.bridatra.socialapi.LoadedTouits;
import com.bridatra.socialapi.LoadedTouitsInMemory;
import com.bridatra.socialapi.LoadedTouitsVoid;
import com.bridatra.socialapi.TouitBuilderFactory;
import com.bridatra.socialapi.TouitList;
import com.bridatra.socialapi.facebook.FacebookTouitPool;
import com.bridatra.socialapi.facebook.TouitListDBFacebookWall;
import com.bridatra.socialapi.twitter.TouitListDBTweets;
import com.bridatra.socialapi.twitter.TouitListDMs;
import com.bridatra.socialapi.twitter.TouitListMentions;
import com.bridatra.socialapi.twitter.TwitterTouitPool;
import com.bridatra.touiteur.TouitDatabase;

final class WidgetTouitLoader {
    /**
     * Starts as an empty list rather than null, so readers get an empty list before any load.
     */
    LoadedTouits touits = new LoadedTouitsVoid.Builder<>(TouitList.SortOrder.NEWER_FIRST).createLoadedTouits(null);
    /**
     * Reassigned by WidgetTouitLoaderCache when the widget's column changes; the next loadTouits
     * call uses the new value.
     */
    WidgetColumn column;

    WidgetTouitLoader(WidgetColumn column) throws TouitDatabase.TouitQueryException {
        this.column = column;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            loadTouits();
        }
    }

    void loadTouits() throws TouitDatabase.TouitQueryException {
        TouitBuilderFactory<?> pool = null;
        final int[] loadedTouits;
        int pageSize = 32;
        if (column.type == null) {
            // A column without a type keeps the current list untouched.
            return;
        }

        switch (column.type) {
            case TIMELINE:
                pageSize = 48;
                loadedTouits = TouitListDBTweets.TYPES_LOAD_NORMAL;
                pool = new TwitterTouitPool();
                break;

            case TIMELINE_MENTIONS:
                pageSize = 48;
                loadedTouits = TouitListDBTweets.TYPES_LOAD_MENTION;
                pool = new TwitterTouitPool();
                break;

            case MENTIONS:
                loadedTouits = TouitListMentions.TYPES_LOAD;
                pool = new TwitterTouitPool();
                break;

            case MESSAGES:
                pageSize = 16;
                loadedTouits = TouitListDMs.TYPES_LOAD;
                pool = new TwitterTouitPool();
                break;

            case FACEBOOK:
                loadedTouits = TouitListDBFacebookWall.TYPES_LOAD;
                pool = new FacebookTouitPool();
                break;

            default:
                loadedTouits = null;
        }

        // A type outside the five cases leaves loadedTouits null, and the current list is kept.
        if (null != loadedTouits) {
            final LoadedTouitsInMemory.Builder builder = new LoadedTouitsInMemory.Builder<>(TouitList.SortOrder.NEWER_FIRST, pageSize);
            // Loads the first page only: offset 0, at most pageSize rows for the column's account,
            // newest first.
            TouitDatabase.getInstance().loadTouitsPage(builder, 0, pageSize, column.account, loadedTouits, pool);
            // Replaces the list only after the page has loaded; if loadTouitsPage throws, the
            // previous list stays.
            touits = builder.buildWith((LoadedTouits) null);
        }
    }
}
