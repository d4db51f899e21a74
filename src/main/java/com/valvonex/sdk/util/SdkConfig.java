/*
 * Holds the SDK's process-wide settings as static fields with built-in defaults, read through
 * getters by the rest of the SDK. applyRemoteConfig overwrites them from a server JSON object,
 * keeping the current value for any absent key, and derives two timeouts from the load timeout.
 * The host can be replaced at runtime, and the config and request URLs are always built from the
 * current base URL.
 */
package com.valvonex.sdk.util;

import android.text.TextUtils;

import org.json.JSONObject;

public final class SdkConfig {

    private static String scheme = "https";
    private static String host = "ads.example";
    /**
     * baseUrl is built here from scheme and host and rebuilt only by setHost, which updates both
     * together.
     */
    private static String baseUrl = scheme + "://" + host;

    /**
     * defaultTimeout, connectTimeout, maxPoolSize and pollInterval are not touched by
     * applyRemoteConfig.
     */
    private static long defaultTimeout = 10 * 1000;
    private static int connectTimeout =  3 * 1000;

    private static boolean sdkDisabled = false;

    private static long loadAdTimeout = 10 * 1000;
    private static long showAdTimeout = 5 * 1000;
    private static long fetchAdTimeout = 3 * 1000;
    private static long mediateAdTimeout = 8 * 1000;
    private static int  logLevel = 3;
    /**
     * AdRequestThrottler reads this for its refill rate; values below 1 mean one request every
     * 1/rate seconds.
     */
    private static double maxRequestsPerSec = 2;
    private static long requestThrottleTimeout = 2 * 1000;

    private static long mediationSdkInitTimeAllowance = 3 * 1000;

    private static boolean coppaApplies = true;

    private static long maxAdCacheTime = 15 * 60 * 1000;

    /**
     * Comma-separated names; isLocationSuppressed and userEngagementEnabled are both derived from
     * this list.
     */
    private static String suppressedParams = "adid,ua,lat,long,carrier,user_engagement_data";

    private static String customParams = "";

    private static int maxPoolSize = 20;

    private static boolean userEngagementEnabled = false;

    private static long pollInterval = 1 * 1000;

    private static String userAgent = "";

    private static String sessionId = "";

    public static void applyRemoteConfig(JSONObject config) throws Exception {

        Logger2.debug("Config", "Config response: " + config.toString());

        // Only the value 1 disables; a disabled config returns before any other field is updated.
        sdkDisabled = config.optInt("sdk_disabled", 0) == 1;
        if (sdkDisabled) {
            Logger2.warn("Config", "SDK disabled.  Will not initialize rest of config values.");
            return;
        }

        loadAdTimeout = config.optLong("load_ad_timeout_milliseconds", loadAdTimeout);
        showAdTimeout = config.optLong("show_ad_timeout_milliseconds", showAdTimeout);
        fetchAdTimeout = config.optLong("fetch_ad_timeout_milliseconds", fetchAdTimeout);
        // Derived, not read: the default 10000 ms load timeout gives 9500 ms, replacing the 8000
        // ms default.
        mediateAdTimeout = loadAdTimeout - 500L;
        logLevel = config.optInt("debug_level", logLevel);
        maxRequestsPerSec = config.optDouble("max_requests_per_second", maxRequestsPerSec);
        // Also derived: 80% of the load timeout, so 10000 ms gives 8000 ms, replacing the 2000 ms
        // default even when the config sends no load timeout.
        requestThrottleTimeout = Math.round((double)loadAdTimeout * 0.80d);
        mediationSdkInitTimeAllowance = config.optLong("external_sdk_init_timeout_milliseconds", mediationSdkInitTimeAllowance);
        // Absent means 1, so COPPA applies unless the server sends 0.
        coppaApplies = config.optInt("coppa_applies", 1) != 0;
        // The server sends seconds: the fallback turns the current 900000 ms into 900 s, and the
        // result is multiplied back into milliseconds.
        maxAdCacheTime = config.optLong("max_ad_cache_time_seconds", maxAdCacheTime / 1000L) * 1000L;

        String adServerHost = config.optString("activity_region_ad_server_dns_name", "");
        // An empty or missing host leaves the current host unchanged.
        if (!TextUtils.isEmpty(adServerHost)) {
            Logger2.debug("Config", "Updating ad server host name to " + adServerHost);
            setHost(adServerHost);
        }

        suppressedParams = config.optString("suppressed_data", getSuppressedParams());

        // A substring test: engagement is enabled only when the suppressed list contains that name
        // nowhere.
        userEngagementEnabled = suppressedParams.indexOf("user_engagement_data") == -1;

        Logger2.debug("Config", "loadAdTimeout=" + loadAdTimeout);
        Logger2.debug("Config", "showAdTimeout=" + showAdTimeout);
        Logger2.debug("Config", "fetchAdTimeout=" + fetchAdTimeout);
        Logger2.debug("Config", "mediateAdTimeout=" + mediateAdTimeout);
        Logger2.debug("Config", "logLevel=" + logLevel);
        Logger2.debug("Config", "maxRequestsPerSec=" + maxRequestsPerSec);
        Logger2.debug("Config", "requestThrottleTimeout=" + requestThrottleTimeout);
        Logger2.debug("Config", "mediationSdkInitTimeAllowance=" + mediationSdkInitTimeAllowance);
        Logger2.debug("Config", "coppaApplies=" + coppaApplies);
        Logger2.debug("Config", "maxAdCacheTime=" + maxAdCacheTime);
        Logger2.debug("Config", "suppressedHttpParamsCsv=" + suppressedParams);
        Logger2.debug("Config", "userEngagementEnabled=" + userEngagementEnabled);
    }

    public static boolean isDisabled() {

        return sdkDisabled;
    }

    public static long getDefaultTimeout() {

        return defaultTimeout;
    }

    public static long getLoadAdTimeout() {

        return loadAdTimeout;
    }

    public static long getShowAdTimeout() {

        return showAdTimeout;
    }

    public static long getFetchAdTimeout() {

        return fetchAdTimeout;
    }

    public static int getConnectTimeout() {

        return connectTimeout;
    }

    public static long getMediateAdTimeout() {

        return mediateAdTimeout;
    }

    /**
     * The path is appended to the current baseUrl, so setHost changes this URL at once.
     */
    public static String getConfigUrl() {

        return baseUrl + "/vrts/config.vap";
    }

    public static String getRequestUrl() {

        return baseUrl + "/vrts/request.vap";
    }

    public static int getLogLevel() {

        return logLevel;
    }

    public static double getMaxRequestsPerSec() {

        return maxRequestsPerSec;
    }

    public static long getRequestThrottleTimeout() {

        return requestThrottleTimeout;
    }

    public static long getMediationSdkInitTimeAllowance() {

        return mediationSdkInitTimeAllowance;
    }

    public static void setHost(String host) {

        SdkConfig.host = host;
        baseUrl = scheme + "://" + host;
    }

    public static boolean isCoppaApplies() {

        return coppaApplies;
    }

    public static long getMaxAdCacheTime() {

        return maxAdCacheTime;
    }

    public static String getSuppressedParams() {

        // Falls back to the default list when setSuppressedParams was given null.
        return suppressedParams != null ? suppressedParams : "adid,ua,lat,long,carrier,user_engagement_data";
    }

    public static void setSuppressedParams(String suppressedParams) {

        SdkConfig.suppressedParams = suppressedParams;
    }

    public static String getCustomParams() {

        return customParams;
    }

    public static void setCustomParams(String customParams) {

        SdkConfig.customParams = customParams;
    }

    public static int getMaxPoolSize() {

        return maxPoolSize;
    }

    public static boolean isUserEngagementEnabled() {

        return userEngagementEnabled;
    }

    public static long getPollInterval() {

        return pollInterval;
    }

    public static boolean isLocationSuppressed() {

        // Parts are compared exactly, without trimming, so a part with a leading space does not
        // suppress location; the default list does suppress it.
        if (!TextUtils.isEmpty(getSuppressedParams())) {
            final String[] parts = getSuppressedParams().split(",");
            for (String part : parts) {
                if ("lat".equals(part) || "long".equals(part)) {
                    return true;
                }
            }
        }

        return false;
    }

    public static String getUserAgent() {
        return userAgent;
    }

    public static void setUserAgent(String userAgent) {
        SdkConfig.userAgent = userAgent;
    }

    public static String getSessionId() {
        return sessionId;
    }

    public static void setSessionId(String sessionId) {
        SdkConfig.sessionId = sessionId;
    }
}
