/*
 * Collects opt-in usage analytics and forwards them to Flurry and Crashlytics. The eagerly built
 * singleton registers itself for changes to the SendUsageStats preference and for activity
 * visibility. The preference callback sets usageStatsEnabled, which gates every logging method,
 * and starts or ends the Flurry session on the UI thread. Each getInstance call attempts a daily
 * report of device facts and, when the app or widget was used since the last report, a snapshot of
 * all preferences. Visibility callbacks mark app use and open or close Flurry sessions.
 */
package com.bridatra.touiteur.analytics;

import android.app.Activity;
import android.os.Build;

import androidx.collection.ArrayMap;

import com.bridatra.preferences.FontScale;
import com.bridatra.touiteur.ActivityVisibilityTracker;
import com.bridatra.touiteur.AppUtils;
import com.bridatra.touiteur.UserPreferences;
import com.bridatra.touiteur.HiddenPrefKey;
import com.bridatra.touiteur.R;
import com.bridatra.touiteur.Touiteur;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

final public class AnalyticsManager implements FontScale.PreferenceChangeListener, ActivityVisibilityTracker.VisibilityListener {

    /**
     * Built when the class loads, so the constructor's listener registration happens before the
     * first getInstance call returns.
     */
    private final static AnalyticsManager instance = new AnalyticsManager();

    /**
     * Every lookup also tries the daily report; the 24-hour check inside logUsageStats keeps this
     * cheap on repeated calls.
     */
    public static AnalyticsManager getInstance() {
        instance.logUsageStats();
        return instance;
    }

    public boolean active = false;

    final private static Pattern ipv4Pattern = Pattern.compile("^(25[0-5]|2[0-4]\\d|[0-1]?\\d?\\d)(\\.(25[0-5]|2[0-4]\\d|[0-1]?\\d?\\d)){3}$");

    /**
     * Starts false and only onPreferenceChanged changes it, so nothing is logged until a
     * SendUsageStats callback reports true.
     */
    private boolean usageStatsEnabled;
    public final FlurryTracker flurryTracker = new FlurryTracker();
    /**
     * Stays true until registerListener returns, so a SendUsageStats callback delivered during
     * registration updates the flag and session but skips the immediate report and the
     * enabled/disabled event.
     */
    private boolean initializing = true;

    private AnalyticsManager() {
        FontScale<UserPreferences> scale = UserPreferences.getInstance();
        List<UserPreferences> options = new ArrayList<>();
        options.add(UserPreferences.SendUsageStats);
        // Only SendUsageStats is watched; other preference keys never reach onPreferenceChanged
        // through this registration.
        scale.registerListener(this, options);

        initializing = false;

        ActivityVisibilityTracker.getInstance().addListener(this);
    }

    public void logSimpleEvent(String eventText,
                               String eventValue)
    {
        if (!usageStatsEnabled) return;

        // A single value is wrapped under the fixed key "value", so Flurry receives eventText with
        // one parameter.
        Map<String, Object> mapObjects = new ArrayMap<>(1);
        mapObjects.put("value", eventValue);
        logEvent(eventText, mapObjects);
    }

    public void logEvent(String eventText,
                         Map<String, Object> mapObjects) {
        // Goes to Flurry only; use logEventEverywhere when Crashlytics should also get the values
        // as custom keys.
        if (!usageStatsEnabled) return;
        flurryTracker.logEvents(eventText, mapObjects);
    }
    
    /**
     * Log an event both to Flurry and Crashlytics
     */
    public void logEventEverywhere(String eventText,
                                   Map<String, Object> mapObjects) {
        if (!usageStatsEnabled) return;
        flurryTracker.logEvents(eventText, mapObjects);
        CrashlyticsLogger.logCustomKeys(eventText, mapObjects);
    }

    // Log usage stats once per day
    private void logUsageStats() {
        if (!usageStatsEnabled) return;

        // The stored time is in milliseconds; its default value marks that no report was ever
        // sent, which bypasses the throttle below.
        Long lastTrackingTime = HiddenPrefKey.preferences().getLong(HiddenPrefKey.LastAnalyticsStats);
        long nowTime = System.currentTimeMillis();
        // Window is 24*60*60*1000 = 86,400,000 ms; with a last report at T, any call at or before
        // T + 86,400,000 returns early.
        if (lastTrackingTime != HiddenPrefKey.LastAnalyticsStats.defaultValue && nowTime <= lastTrackingTime +(24*60*60*1000)) {
            return;
        }

        // The finally block stores nowTime even if building or sending the report throws, so a
        // failed report is not retried until the next day.
        try {
            Map<String, Object> eventParams = new ArrayMap<>(6);
            String premiumApp = "false";
            if (AppUtils.isPremium()) {
                boolean premiumAppInstalled;
                try {
                    // The companion package name is this app's package name with "premium"
                    // appended; the check only asks whether that package has a launch intent.
                    final StringBuilder premiumPackage = new StringBuilder(Touiteur.appContext.getPackageName())
                            .append('p')
                            .append('r')
                            .append('e')
                            .append('m')
                            .append('i')
                            .append('u')
                            .append('m');
                    premiumAppInstalled = Touiteur.appContext.getPackageManager().getLaunchIntentForPackage(premiumPackage.toString()) != null;
                } catch (Throwable e) {
                    premiumAppInstalled = false;
                }
                // "fake" means premium status without an installed, launchable companion app;
                // non-premium stays "false".
                premiumApp = premiumAppInstalled ? "true" : "fake";
            }

            eventParams.put("IsPremiumInstalled", premiumApp);                    // Is premium version installed (true, false, "fake" if premium without the premium app)
            eventParams.put("AndroidAPI", Build.VERSION.SDK_INT);                 // Android API level
            eventParams.put("ScreenResolution", Touiteur.appContext.getString(R.string.screen_density));           // Screen density
            eventParams.put("ScreenFormat", Touiteur.appContext.getString(R.string.screen_format));                 // Screen format
            eventParams.put("AppVariant", "PlayStore");  // Application variant
            boolean usedAppActivity = HiddenPrefKey.preferences().getBoolean(HiddenPrefKey.UsedAppActivity);
            boolean usedWidgetActivity = HiddenPrefKey.preferences().getBoolean(HiddenPrefKey.UsedWidget);
            // Combines the two usage flags into one label: both gives "all", only one gives "app"
            // or "widget", neither gives "none".
            eventParams.put("AppAndWidgetActivity", usedAppActivity ? (usedWidgetActivity ? "all" : "app") : (usedWidgetActivity ? "widget" : "none"));
            // Flags are cleared after reading so the next report reflects only use since this one;
            // onVisibilityChanged sets UsedAppActivity again when an activity becomes visible.
            HiddenPrefKey.preferences().putBoolean(HiddenPrefKey.UsedAppActivity, false);
            HiddenPrefKey.preferences().putBoolean(HiddenPrefKey.UsedWidget, false);
            logEventEverywhere("PrefStats", eventParams);

            // log all preferences when the app or the widget was used
            if (usedAppActivity || usedWidgetActivity) {
                Map<String, Object> preferences = new ArrayMap<>(64);
                FontScale<UserPreferences> prefs = UserPreferences.getInstance();
                for (UserPreferences option : UserPreferences.values()) {
                    // These options are never reported; ShareShowPlume is reported only when the
                    // premium app check returned "true".
                    if (option == UserPreferences.BitlyKey ||
                            option == UserPreferences.showMentions ||
                            option == UserPreferences.HideEmptyPull ||
                            (option == UserPreferences.ShareShowPlume && !"true".equals(premiumApp))) {
                        continue;
                    }
                    // For these string options only a boolean is sent: true when the value is
                    // unset or equals the default.
                    if (option == UserPreferences.BitlyName
                            || option == UserPreferences.GoogleAccount
                            || option == UserPreferences.NotificationRingtone
                            || option == UserPreferences.RestServer
                            || option == UserPreferences.NameDisplayColor) {
                        // only report whether the value is unset or the default one
                        boolean isDefault = prefs.getString(option) == null || prefs.getString(option).equals(option.defaultValue);
                        preferences.put(option.name(), isDefault);
                        continue;
                    }
                    // The value type is chosen by the option's default value; an option whose
                    // default is none of these types is left out of the map.
                    if (option.defaultValue instanceof Integer) {
                        int color = prefs.getInt(option);
                        preferences.put(option.name(), color);
                    } else if (option.defaultValue instanceof Boolean) {
                        boolean value = prefs.getBoolean(option);
                        preferences.put(option.name(), value);
                    } else if (option.defaultValue instanceof String) {
                        String string = prefs.getString(option);
                        preferences.put(option.name(), string);
                    } else if (option.defaultValue instanceof FontScale.EnumPreferenceByOrdinal) {
                        Enum e = prefs.getEnumByOrdinal(option);
                        preferences.put(option.name(), e.toString());
                    } else if (option.defaultValue instanceof FontScale.EnumPreferenceByName) {
                        Enum e = prefs.getEnumByName(option);
                        preferences.put(option.name(), e.toString());
                    }
                }
                flurryTracker.logEvents("AllPrefs", preferences);

                // Deprecated enum constants are found by reflection and removed before the
                // Crashlytics copy; isEnumConstant skips the enum's non-constant fields.
                Field[] fields = UserPreferences.class.getDeclaredFields();
                for (Field field : fields) {
                    if (field.isEnumConstant() && field.isAnnotationPresent(Deprecated.class)) {
                        preferences.remove(field.getName());
                    }
                }
                // These keys are also removed for Crashlytics, along with SendUsageStats itself.
                preferences.remove(UserPreferences.BitlyName.name());
                preferences.remove(UserPreferences.GoogleAccount.name());
                preferences.remove(UserPreferences.NotificationRingtone.name());
                preferences.remove(UserPreferences.RestServer.name());
                preferences.remove(UserPreferences.NameDisplayColor.name());
                preferences.remove(UserPreferences.SendUsageStats.name());
                CrashlyticsLogger.logCustomKeys("AllPrefs", preferences);
            }
        } finally {
            HiddenPrefKey.preferences().putLong(HiddenPrefKey.LastAnalyticsStats, nowTime);
        }
    }

    /**
     * Any visible activity marks app use, even when stats are off; sessions change only for a
     * non-null activity with stats on and Flurry enabled.
     */
    @Override
    public void onVisibilityChanged(Activity activity, boolean visible) {
        if (visible) {
            HiddenPrefKey.preferences().putBoolean(HiddenPrefKey.UsedAppActivity, true);
        }
        if(activity != null && AnalyticsManager.this.usageStatsEnabled == true && flurryTracker.enabled) {
            if(visible) {
                flurryTracker.startSession();
            } else {
                flurryTracker.endSession();
            }
        }
    }

    @Override
    public <K extends FontScale.PreferenceKey> void onPreferenceChanged(FontScale<K> prefs, K key) {
        // Session changes are posted to the UI thread because startSession asserts it runs there.
        if (key == UserPreferences.SendUsageStats) {
            usageStatsEnabled = prefs.getBoolean(key);

            if (usageStatsEnabled) {
                Touiteur.uiHandler.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AnalyticsManager.this.flurryTracker.startSession();
                    }
                });
            } else {
                Touiteur.uiHandler.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AnalyticsManager.this.flurryTracker.endSession();
                    }
                });
            }

            // Turning stats on sends the daily report at once, still subject to the 24-hour
            // throttle, and then the "enabled" event.
            if (!initializing) {
                if (usageStatsEnabled) {
                    logUsageStats();   // once enabling analytics, log the user current preferences and screen resolution
                    logSimpleEvent("UsageStats", "enabled");
                } else {
                    logSimpleEvent("UsageStats", "disabled");
                }
            }
        }
    }



}
