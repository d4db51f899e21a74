/*
 * Central entry point for usage statistics: events go to Flurry, and stats go to Flurry and also
 * to Crashlytics, only while the user's send-usage-stats preference is on. The singleton listens
 * to that preference and starts or ends the Flurry session on the UI thread when it flips. It also
 * listens to activity front changes to record app use and drive sessions. Each getInstance call
 * may emit a once-a-day snapshot of device details, app and widget use, and most preference
 * values, after which the usage flags are reset and the time is stored.
 */
package com.bridatra.touiteur.stats;

import com.bridatra.touiteur.AppUtils;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import androidx.collection.ArrayMap;

import com.bridatra.preferences.FontScale;
import com.bridatra.touiteur.InvisiblePreferences;
import com.bridatra.touiteur.PlumeOnTopManager;
import com.bridatra.touiteur.R;
import com.bridatra.touiteur.Touiteur;
import com.bridatra.touiteur.TouiteurUtils;
import com.bridatra.touiteur.UserPreferences;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

@SuppressWarnings("deprecation")
public class StatsManager implements FontScale.PreferenceChangeListener, PlumeOnTopManager.ActivityFrontListener {

    public static final String EVENT_ADS = "Ads";
    public static final String EVENT_INTERSTITIAL = "AdInterstitial";
    public static final String EVENT_TRIGGER_STATS = "UsageStats";
    public static final String EVENT_PICTURE_UPLOAD = "PicUpload";
    public static final String EVENT_ADD_TWITTER = "addtwitter";
    public static final String EVENT_WIDGET_ACTION = "WidgetAction";
    public static final String EVENT_APP_BUTTON = "AppButton";
    public static final String EVENT_LOCALE_PLUGIN = "LocalePlugin";
    public static final String EVENT_RATE_LIMIT = "ratelimit";
    public static final String EVENT_STREAM_CONNECT = "streaming/connect";
    public static final String EVENT_TRIGGER_STREAM = "streaming/enable";

    public static final String EVENT_STARTUP_INIT = "userstartup";
    public static final String EVENT_STARTUP_SPLASH = "userstartup/splash";
    public static final String EVENT_STARTUP_OK = "userstartup/login_successful";
    public static final String EVENT_STARTUP_FAIL = "userstartup/login_unsuccessful";

    public static final String CONFIG_USER_STATS = "PrefStats";
    public static final String CONFIG_ACCOUNTS = "config/accounts";
    public static final String CONFIG_STREAMING = "config/streaming";
    public static final String CONFIG_PREFERENCES = "AllPrefs";
    public static final String CONFIG_THEME = "config/theme";
    public static final String CONFIG_PREMIUM = "config/premium";
    public static final String CONFIG_NOTIFICATIONS = "config/notifications";
    public static final String CONFIG_TABLET = "config/tablet";

    /**
     * Created during class initialization; the constructor registers it as the preference listener
     * and the front listener.
     */
    private static final StatsManager instance = new StatsManager();
    private final FlurryManager flurryManager = new FlurryManager();

    /**
     * Copied from CrashlyticsManager, so it too stays fixed for the life of the process.
     */
    private static final boolean crashlyticsEnabled = CrashlyticsManager.WITH_CRASHLYTICS;

    /**
     * True only while the constructor registers the preference listener. A callback arriving in
     * that window updates the flag and the session but skips the daily snapshot and the
     * enabled/disabled event.
     */
    private boolean startingUp = true;

    /**
     * Every call runs the daily snapshot check, so even callers that only want the instance can
     * trigger a report; the 24-hour guard limits this to one per day.
     */
    public static StatsManager getInstance() {
        instance.logStartupStats();
        return instance;
    }

    private StatsManager() {
        final FontScale<UserPreferences> userPreferences = UserPreferences.getInstance();
        List<UserPreferences> setting = new ArrayList<>();
        setting.add(UserPreferences.SendUsageStats);
        userPreferences.registerListener(this, setting);

        // load preference inside "onSharedPreferenceChanged"
        startingUp = false;

        PlumeOnTopManager.getInstance().addFrontListener(this);

    }

    // whether the user allows sending usage stats
    private boolean usageStatsEnabled;

    /**
     * Wraps the single value as {"value": value}, e.g. logEvent(EVENT_TRIGGER_STATS, "enabled").
     */
    public void logEvent(String event, String value) {
        if (usageStatsEnabled) {
            Map<String, Object> logData = new ArrayMap<>(1);
            logData.put("value", value);
            logEvent(event, logData);
        }
    }

    public void logEvent(String event, final Map<String, Object> logData) {
        if (usageStatsEnabled) {
            flurryManager.logEvent(event, logData);
        }
    }

    /**
     * Unlike logEvent, stats also reach Crashlytics when the Crashlytics flag is set.
     */
    public void logStats(String statsTitle, Map<String, Object> logData) {
        if (usageStatsEnabled) {
            flurryManager.logEvent(statsTitle, logData);
            if (crashlyticsEnabled) {
                CrashlyticsManager.logStats(statsTitle, logData);
            }
        }
    }

    private void logStartupStats() {
        if (!usageStatsEnabled)
            return;

        final Long lastLong = InvisiblePreferences.getPreferences().getLong(InvisiblePreferences.LastAnalyticsStats);
        long now = System.currentTimeMillis();
        // Reports when nothing has been stored yet or more than 86,400,000 ms (24 hours) have
        // passed; e.g. with the last report at time t, a call at t plus 23 hours does nothing.
        if (lastLong == InvisiblePreferences.LastAnalyticsStats.getDefaultValue() || now > (lastLong + 24 * 60 * 60 * 1000)) {
            try {
                Map<String, Object> logData = new ArrayMap<>(6);
                String premiumInstalled;
                // "false" when not premium; otherwise "true" only if a launch intent exists for
                // the premium package, and "fake" when it does not.
                if (!AppUtils.isPremium()) {
                    premiumInstalled = "false";
                } else {
                    // just check that it really exists
                    Intent intentPremium = null;
                    try {
                        // The package name with "premium" appended, e.g. "com.bridatra.touiteur"
                        // gives "com.bridatra.touiteurpremium".
                        StringBuilder premiumPackage = new StringBuilder(Touiteur.appContext.getPackageName()).append('p').append('r').append('e').append('m').append('i').append("um");
                        intentPremium = Touiteur.appContext.getPackageManager().getLaunchIntentForPackage(premiumPackage.toString());
                    } catch (Throwable ignored) {
                    }

                    if (intentPremium != null)
                        premiumInstalled = "true";
                    else
                        premiumInstalled = "fake";
                }
                logData.put("IsPremiumInstalled", premiumInstalled);
                logData.put("AndroidAPI", Build.VERSION.SDK_INT);
                logData.put("ScreenResolution", Touiteur.appContext.getString(R.string.screen_density));
                logData.put("ScreenFormat", Touiteur.appContext.getString(R.string.screen_format));
                logData.put("AppVariant", "PlayStore");

                final boolean usedActivity = InvisiblePreferences.getPreferences().getBoolean(InvisiblePreferences.UsedAppActivity);
                final boolean usedWidget = InvisiblePreferences.getPreferences().getBoolean(InvisiblePreferences.UsedWidget);
                String activityState;
                // Maps the two flags to four states: both give "all", only the activity gives
                // "app", only the widget gives "widget", neither gives "none".
                if (usedActivity) {
                    activityState = usedWidget ? "all" : "app";
                } else {
                    activityState = usedWidget ? "widget" : "none";
                }
                logData.put("AppAndWidgetActivity", activityState);
                // Reset so the next daily report covers only use since this one;
                // onActivityFrontChanged and widget code set the flags again.
                InvisiblePreferences.getPreferences().putBoolean(InvisiblePreferences.UsedAppActivity, false);
                InvisiblePreferences.getPreferences().putBoolean(InvisiblePreferences.UsedWidget, false);

                logStats(CONFIG_USER_STATS, logData);

                // The preference dump is sent only if the app or the widget was used since the
                // last report.
                if (usedActivity || usedWidget) {
                    Map<String, Object> prefData = new ArrayMap<>(64);
                    final FontScale<UserPreferences> userPreferences = UserPreferences.getInstance();
                    for (UserPreferences key : UserPreferences.values()) {
                        if (key == UserPreferences.BitlyKey)
                            continue;
                        if (key == UserPreferences.showMentions)
                            continue;
                        if (key == UserPreferences.HideEmptyPull)
                            continue;
                        // The premium share option is reported only when the premium package was
                        // actually found.
                        if (key == UserPreferences.ShareShowPlume && !"true".equals(premiumInstalled))
                            continue;

                        if (key == UserPreferences.BitlyName || key == UserPreferences.GoogleAccount
                                || key == UserPreferences.NotificationRingtone || key == UserPreferences.RestServer
                                || key == UserPreferences.NameDisplayColor) {
                            // only report whether the value differs from the default
                            final String keyValue = userPreferences.getString(key);
                            // Stores true when the value is unset or equals the default, and false
                            // otherwise, so the string itself is never sent.
                            prefData.put(key.getStorageName(), keyValue == null || keyValue.equals(key.defaultValue()));
                            continue;
                        }

                        // Each value is read with the accessor that matches the type of the key's
                        // default; a key whose default matches none of these types is left out.
                        if (key.defaultValue() instanceof Integer) {
                            int value = userPreferences.getInt(key);
                            prefData.put(key.getStorageName(), value);

                        } else if (key.defaultValue() instanceof Boolean) {
                            boolean value = userPreferences.getBoolean(key);
                            prefData.put(key.getStorageName(), value);

                        } else if (key.defaultValue() instanceof String) {
                            String value = userPreferences.getString(key);
                            prefData.put(key.getStorageName(), value);

                        } else if (key.defaultValue() instanceof FontScale.EnumPreferenceByName) {
                            Enum value = userPreferences.getStringEnum(key);
                            prefData.put(key.getStorageName(), value.toString());

                        } else if (key.defaultValue() instanceof FontScale.EnumPreferenceByOrdinal) {
                            Enum value = userPreferences.getIntEnum(key);
                            prefData.put(key.getStorageName(), value.toString());
                        }

                    }
                    // The full map goes to Flurry before the removals below, which only shape the
                    // copy sent to Crashlytics.
                    flurryManager.logEvent(StatsManager.CONFIG_PREFERENCES, prefData);

                    // drop deprecated preferences
                    Field[] fields = UserPreferences.class.getDeclaredFields();
                    for (Field f : fields) {
                        if (f.isEnumConstant() && f.isAnnotationPresent(Deprecated.class)) {
                            prefData.remove(f.getName());
                        }
                    }

                    // these values are not sent to Crashlytics
                    prefData.remove(UserPreferences.BitlyName.getStorageName());
                    prefData.remove(UserPreferences.GoogleAccount.getStorageName());
                    prefData.remove(UserPreferences.NotificationRingtone.getStorageName());
                    prefData.remove(UserPreferences.RestServer.getStorageName());
                    prefData.remove(UserPreferences.NameDisplayColor.getStorageName());
                    // The usage-stats preference itself is also left out of the Crashlytics copy.
                    prefData.remove(UserPreferences.SendUsageStats.getStorageName());

                    if (crashlyticsEnabled) {
                        CrashlyticsManager.logStats(CONFIG_PREFERENCES, prefData);
                    }
                }

            } finally {
                // Stored in finally, so a failure while collecting still postpones the next
                // attempt by a day.
                InvisiblePreferences.getPreferences().putLong(InvisiblePreferences.LastAnalyticsStats, now);
            }
        }
    }

    @Override
    public void onActivityFrontChanged(Activity activity, boolean isFront) {
        // Records app use for the daily report even while usage stats are off.
        if (isFront)
            InvisiblePreferences.getPreferences().putBoolean(InvisiblePreferences.UsedAppActivity, true);

        // Session changes are forwarded only when reporting is enabled and an activity is given.
        if (activity != null && usageStatsEnabled)
            flurryManager.onActivityFrontChanged(activity, isFront);
    }

    @Override
    public <K extends FontScale.PreferenceKey> void onPreferenceChanged(FontScale<K> preferences, K key) {
        // Only the usage-stats key is handled, since it is the only key the constructor
        // registered.
        if (key == UserPreferences.SendUsageStats) {
            usageStatsEnabled = preferences.getBoolean(key);
            if (usageStatsEnabled) {
                // Both session calls are posted because startSession asserts that it runs on the
                // UI thread.
                Touiteur.uiHandler.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        flurryManager.startSession();
                    }
                });

            } else {
                Touiteur.uiHandler.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        flurryManager.endSession();
                    }
                });
            }
            if (!startingUp) {
                if (usageStatsEnabled) {
                    // Runs before the "enabled" event, so a user who has just opted in sends the
                    // daily report at once if it is due.
                    logStartupStats();
                    logEvent(EVENT_TRIGGER_STATS, "enabled");
                } else
                    logEvent(EVENT_TRIGGER_STATS, "disabled");
            }
        }
    }

    private static final Pattern ipv4Pattern =
            Pattern.compile("^(25[0-5]|2[0-4]\\d|[0-1]?\\d?\\d)(\\.(25[0-5]|2[0-4]\\d|[0-1]?\\d?\\d)){3}$");

    /**
     * Returns the first non-loopback address of the requested family across all interfaces,
     * upper-cased. It returns "" when none is found or when enumeration throws.
     */
    public static String getIPAddress(boolean useIPv4) {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                for (InetAddress addr : addrs) {
                    if (!addr.isLoopbackAddress()) {
                        String sAddr = addr.getHostAddress().toUpperCase();
                        boolean isIPv4 = isIPv4Address(sAddr);
                        if (useIPv4) {
                            if (isIPv4)
                                return sAddr;
                        } else {
                            if (!isIPv4) {
                                // e.g. "FE80::1%WLAN0" becomes "FE80::1".
                                int delim = sAddr.indexOf('%'); // drop ip6 zone suffix
                                return delim < 0 ? sAddr : sAddr.substring(0, delim);
                            }
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        } // for now eat exceptions
        return "";
    }

    public static boolean isIPv4Address(String input) {
        return ipv4Pattern.matcher(input).matches();
    }
}
