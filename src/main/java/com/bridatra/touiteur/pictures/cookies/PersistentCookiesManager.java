/*
 * Keeps a list of CookiesEntry records as one JSON string in the app's private shared preferences,
 * under the PREFS_VIDEOS_COOKIES key. Saving loads the whole list, drops a matching entry, appends
 * the new one and writes the list back. Every lookup reloads and reparses the stored string. The
 * single instance is created on the first get() and reused afterwards.
 */
package com.bridatra.touiteur.pictures.cookies;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bridatra.touiteur.Touiteur;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PersistentCookiesManager {

	private static PersistentCookiesManager instance;

	/**
	 * Built from the app package name when the class loads, so Touiteur.appContext must already be
	 * set by then.
	 */
	public static final String PREFS_VIDEOS_COOKIES = Touiteur.appContext.getPackageName() + ".PREFS_VIDEOS_COOKIES";

	public static PersistentCookiesManager get() {
		if (instance == null) instance = new PersistentCookiesManager();
		return instance;
	}

	private SharedPreferences getPreferences() {
		return Touiteur.appContext.getSharedPreferences(Touiteur.appContext.getPackageName(), Context.MODE_PRIVATE);
	}

	/**
	 * Add new cookie to the existing ones
	 */
	public void saveVideoCookies(CookiesEntry cookie) {
		if (cookie != null) {
			List<CookiesEntry> cookies = loadVideoCookies();
			for (CookiesEntry c : cookies) {
				// An old entry matches when its url contains the new url as a substring: a stored
				// "a/b?x" is replaced by a new "a/b". Only the first match is removed, and the
				// break ends the loop right after the list changes.
				if (c.getUrl().contains(cookie.getUrl())) {
					cookies.remove(c);
					break;
				}
			}
			cookies.add(cookie);

			String serialized = new Gson().toJson(cookies);
			getPreferences().edit().putString(PREFS_VIDEOS_COOKIES, serialized).apply();
		}
	}

	public void clearVideoCookies() {
		getPreferences().edit().putString(PREFS_VIDEOS_COOKIES, null).apply();
	}

	/**
	 * Load persisted video cookies or return empty list or null
	 */
	public List<CookiesEntry> loadVideoCookies() {
		String serialized = getPreferences().getString(PREFS_VIDEOS_COOKIES, null);
		// Nothing stored yet, or cleared by clearVideoCookies, since putString with null removes
		// the key.
		if (serialized == null) {
			return new ArrayList<>();
		}
		Type itemsArrayType = new TypeToken<List<CookiesEntry>>(){}.getType();
		return new Gson().fromJson(serialized, itemsArrayType);
	}

	public HashMap<String, String> getVideoCookies(String url) {
		HashMap<String, String> cookies = new HashMap<>();
		List<CookiesEntry> cookiesEntries = PersistentCookiesManager.get().loadVideoCookies();
		for (CookiesEntry entry : cookiesEntries) {
			// Lookup needs an exact url match, unlike the substring test used when saving. With no
			// match, a new empty map is returned.
			if(entry.getUrl().equals(url)) {
				cookies = entry.getCookies();
				break;
			}
		}
		return cookies;
	}

}
