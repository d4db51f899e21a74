/*
 * Holds string keys and helpers around the app's private SharedPreferences file, which is named
 * after the package. It tracks a first-run window for each account and a notification channel
 * version number. resetNotificationChannels deletes the system channels, bumps that number and
 * asks NotificationChannels to rebuild. The static key fields read Touiteur.appContext when the
 * class loads, so that context must already be set.
 */
package com.bridatra.media;

import android.app.NotificationChannel;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.bridatra.touiteur.Touiteur;
import com.bridatra.touiteur.notifications.BackgroundTouitsHandler;
import com.bridatra.touiteur.notifications.NotificationChannels;

import java.util.List;

public final class AppPrefs {
    private static AppPrefs instance;

    public static final String snackbarFirstRunPrefix =
            Touiteur.appContext.getPackageName() + ".PREFS_SNACKBAR_FIRST_RUN_";

    public static final String sessionBeginsKey = Touiteur.appContext.getPackageName() + "PREFS_HEADER_BIDDING_SESSION_BEGINS";
    public static final String notificationChannelIdKey = Touiteur.appContext.getPackageName() + "PREFS_NOTIFICATION_CAHNNEL_ID";
    public static final String systemChannelIdKey = Touiteur.appContext.getPackageName() + "channel_PREFS_NOTIFICATION_SYS_CAHNNEL_ID";
    public static final String tweetmarketTimestampKey = Touiteur.appContext.getPackageName() + "PREFS_TWEETMARKET_TIMESTAMP";

    public static AppPrefs getInstance() {
        if (instance == null) {
            instance = new AppPrefs();
        }
        return instance;
    }

    public static SharedPreferences getPrefs() {
        return Touiteur.appContext.getSharedPreferences(Touiteur.appContext.getPackageName(), Context.MODE_PRIVATE);
    }

    /**
     * The first call for an account stores the current time and returns true. Later calls return
     * true while less than 15000 ms have passed since that stored time, so a call at +10000 ms
     * gives true and one at +20000 ms gives false. Synchronized so concurrent first calls on this
     * instance don't both store a start time.
     */
    public final synchronized boolean isWithinFirstRunWindow(int accountId) {
        long lastTime = getPrefs().getLong(snackbarFirstRunPrefix + accountId, -1L);
        long now = System.currentTimeMillis();

        if (lastTime == -1L) {
            getPrefs().edit().putLong(snackbarFirstRunPrefix + accountId, now).commit();
            lastTime = now;
        }

        return now - lastTime < 15000L;
    }

    public static String channelName() {
        return "channel_" + getInstance().getChannelVersion();
    }

    private static int getChannelVersion() {
        // Falls back to 111 when nothing is stored, so channelName gives channel_111 until the
        // first reset.
        return getPrefs().getInt(notificationChannelIdKey, 111);
    }

    public static void resetNotificationChannels() {
        NotificationChannels channels = BackgroundTouitsHandler.getInstance().channelHelper;

        // The channel APIs exist only from Android O onward; on older versions only the version
        // number changes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            List<NotificationChannel> existing = channels.notificationManager.getNotificationChannels();
            if (existing != null && !existing.isEmpty()) {
                for (NotificationChannel channel : existing) {
                    channels.notificationManager.deleteNotificationChannel(channel.getId());
                }
            }
        }

        // The new number, for example 111 becoming 112, is committed synchronously before
        // createChannels runs.
        int newChannelVersion = getChannelVersion() + 1;
        getPrefs().edit().putInt(notificationChannelIdKey, newChannelVersion).commit();
        channels.createChannels();
    }
}
