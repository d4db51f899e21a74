/*
 * Persists a list of URL-keyed cookie entries as one JSON string in the app's private shared
 * preferences, using Gson. Every read deserializes the whole list and every save rewrites it, so
 * no in-memory copy is shared between calls. saveEntry replaces at most one earlier entry before
 * appending the new one, and getCookies looks an entry up by URL.
 */
package com.bridatra.touiteur.pictures.cookies;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bridatra.touiteur.Touiteur;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class CookieStore {

    private static CookieStore instance = null;
    /**
     * Preferences key that holds the JSON list, derived from the package name.
     */
    public static final String PREFS_KEY = Touiteur.appContext.getPackageName() + ".PREFS_VIDEOS_COOKIES";

    public static CookieStore getInstance() {
        if (CookieStore.instance == null) {
            CookieStore.instance = new CookieStore();
        }
        return CookieStore.instance;
    }

    public static SharedPreferences getPreferences() {
        return Touiteur.appContext.getSharedPreferences(Touiteur.appContext.getPackageName(), Context.MODE_PRIVATE);
    }

    public void saveEntry(CookieEntry item) {
        List<CookieEntry> cookies = loadEntries();
        for (CookieEntry cookie : cookies) {
            if (cookie.url.contains(item.url)) {
                cookies.remove(cookie);
                // Leaving the loop right after remove stops iteration over a modified list, which
                // would throw ConcurrentModificationException.
                break;
            }
        }
        cookies.add(item);
        String json = new Gson().toJson(cookies);
        // apply() writes to disk in the background, but later reads through the preferences object
        // see the new value at once.
        getPreferences().edit().putString(PREFS_KEY, json).apply();
    }

    private List<CookieEntry> loadEntries() {
        String string = getPreferences().getString(PREFS_KEY, null);
        if (string == null) {
            return new ArrayList<CookieEntry>();
        }

        return new Gson().fromJson(string, new TypeToken<List<CookieEntry>>(){}.getType());
    }

    public static HashMap<String, String> getCookies(String url) {
        List<CookieEntry> entries = getInstance().loadEntries();

        for (CookieEntry entry : entries) {
            // Exact match here, unlike the substring test in saveEntry.
            if (entry.url.equals(url)) {
                return entry.cookies;
            }
        }

        // An unknown URL yields a fresh empty map, never null.
        return new HashMap<String, String>();
    }
}
