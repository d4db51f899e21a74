package com.valsalor.dvsdk;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.valsalor.dvsdk.managers.DVSDKServiceImpl;

/**
 * The SDK's public entry: each call goes to the single DVSDKServiceImpl instance.
 */
public final class DVSDK {

    /**
     * This is a static facade and is never instantiated.
     */
    private DVSDK() {
    }

    public static void init(Context context, String apiKey, DVSDKInitCallback initCallback) {
        // Instance calls go through getInstance, while the state checks below are static on the
        // service.
        DVSDKServiceImpl.getInstance().init(context, apiKey, initCallback);
    }

    public static boolean isInitialized() {
        // These checks are static, so they do not go through getInstance.
        return DVSDKServiceImpl.isInitialized();
    }

    public static boolean isRunning() {
        return DVSDKServiceImpl.isRunning();
    }

    public static void resumeTracking(Context context, String apiKey, DVSDKInitCallback initCallback) {
        DVSDKServiceImpl.getInstance().resumeTracking(context, apiKey, initCallback);
    }

    /**
     * Ad web views call this whenever DV measurement is off, also before any init; the service only
     * has its logger and bootstrap data once init ran, so before that there is nothing to stop.
     */
    public static void stopTracking() {
        if (DVSDKServiceImpl.isInitialized()) {
            DVSDKServiceImpl.getInstance().stopTracking();
        }
    }

    public static void startMeasuringAd(Activity activity, View view) {
        DVSDKServiceImpl.getInstance().startMeasuringAd(activity, view);
    }

    public static void stopMeasuringAd(View view) {
        DVSDKServiceImpl.getInstance().stopMeasuringAd(view);
    }

    public static void setLoggerMode(LoggerMode loggerMode) {
        // This is static on the service, so the mode can be set without going through getInstance.
        DVSDKServiceImpl.setLoggerMode(loggerMode);
    }

    public static String getVersion(Context context) {
        // This is static, and a Context is passed in for the lookup.
        return DVSDKServiceImpl.getVersion(context);
    }
}
