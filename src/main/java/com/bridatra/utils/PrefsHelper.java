/*
 * Keeps small flags in the app's private shared preferences file, named after the package, reached
 * through one lazily created instance. One method stamps when an id is first asked about and
 * answers true for the next 15 seconds; another pair reads and writes a boolean session flag.
 */
package com.bridatra.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.bridatra.touiteur.Touiteur;

public class PrefsHelper {

    private static PrefsHelper instance;

    public static PrefsHelper get() {
        if (instance == null) {
            instance = new PrefsHelper();
        }
        return instance;
    }

    private SharedPreferences getPreferences() {
        return Touiteur.appContext.getSharedPreferences(Touiteur.appContext.getPackageName(), Context.MODE_PRIVATE);
    }

    public final static String PREFS_SNACKBAR_FIRST_RUN = Touiteur.appContext.getPackageName() + ".PREFS_SNACKBAR_FIRST_RUN_";
    /**
     * The first call for an id commits the current time synchronously, so that call returns true;
     * if that stamp was at 0 ms, a call at 10000 ms gives 10000 < 15000, true, and one at 20000 ms
     * gives false.
     */
    public synchronized boolean isFirstRun(int id) {
        long time = getPreferences().getLong(PREFS_SNACKBAR_FIRST_RUN + id, -1);
        long now = System.currentTimeMillis();
        if (time == -1) {
            getPreferences().edit().putLong(PREFS_SNACKBAR_FIRST_RUN + id, now).commit();
            time = now;
        }
        return now - time < 15000;
    }

    private final static String HEADER_BIDDING_SESSION_KEY = Touiteur.appContext.getPackageName() + "PREFS_HEADER_BIDDING_SESSION_BEGINS";
    public boolean isHeaderBiddingSessionOpened() {
        return getPreferences().getBoolean(HEADER_BIDDING_SESSION_KEY, false);
    }
    public void openHeaderBiddingSession(boolean value) {
        getPreferences().edit().putBoolean(HEADER_BIDDING_SESSION_KEY, value).commit();
    }
}
