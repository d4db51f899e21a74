/*
 * Collects device and app facts for ad requests. init runs once per process: it reads the package
 * name and version code, then runs a task that fetches the advertising ID and limit-ad-tracking
 * flag by reflection, reads the network operator name, and schedules a timer that refetches the
 * advertising info every minute. All fetches share lastAdIdFetchTime, which skips an attempt made
 * within about a minute of the previous one, and a failed fetch cancels the refresh timer. The
 * getters return the static values, which stay null until init sets them.
 */
package com.valvonex.sdk.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import androidx.core.app.ActivityCompat;

import com.valvonex.sdk.exception.SdkException;
import com.valvonex.sdk.task.Task;
import com.valvonex.sdk.task.TaskResult;

import java.lang.reflect.Method;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public final class DeviceInfo {

    /**
     * These Build values are read once, when the class loads.
     */
    private static String manufacturer = Build.MANUFACTURER;
    private static String model = Build.MODEL;
    private static String platform = "Android";
    private static String osVersion = Build.VERSION.RELEASE;
    private static String networkOperator = null;
    private static String advertisingId = null;
    private static Boolean limitAdTracking = null;

    private static Timer refreshTimer = new Timer();
    /**
     * Starts at 0, so the first fetch always passes the one-minute check.
     */
    private static AtomicLong lastAdIdFetchTime = new AtomicLong(0L);
    private static AtomicBoolean  initialized = new AtomicBoolean(false);

    private static String packageName = null;
    private static Long versionCode = null;

    public static void init(Context context) {

        // getAndSet lets only the first caller run the body; later calls, even with another
        // Context, just log and return.
        if (initialized.getAndSet(true)) {
            Logger2.debug("DeviceInfo", "DeviceInfo was previously initialized.  Skip re-initialization.");

        } else {

            // Get package name and version
            try {
                packageName = context.getApplicationContext().getPackageName();

                final PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);

                // API 28 and later expose the long version code; older releases use the int field,
                // widened to long.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    versionCode = packageInfo.getLongVersionCode();

                } else {
                    versionCode = (long) packageInfo.versionCode;
                }
            } catch (Exception e) {
                // On failure any value not yet read stays null and init carries on to the
                // advertising fetch.
                Logger2.warn("DeviceInfo", "Exception getting package name or version: " + e.toString());
            }

            // Populate advertising id and network operator in a task and wait for it
            Task<Void> task = new Task<Void>("DeviceInfo_init") {
                @Override
                protected void doWork() throws SdkException {

                    // E.g. after a fetch at time t, a check at t+59998 ms is skipped and one at
                    // t+60000 ms fetches again.
                    if (System.currentTimeMillis() - lastAdIdFetchTime.get() < 59999L) {
                        Logger2.debug("DeviceInfo", "Advertising info retrieved too frequently.  Skipping current attempt.");

                    } else {

                        lastAdIdFetchTime.set(System.currentTimeMillis());

                        try {
                            // Loading the advertising ID client by reflection means its absence
                            // shows up as an exception caught below rather than a class-loading
                            // error.
                            final Class<?> advertisingIdClientClazz = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
                            final Method getAdvertisingIdInfoMethod = advertisingIdClientClazz.getMethod("getAdvertisingIdInfo", Context.class);
                            // getAdvertisingIdInfo is static, so it is invoked with a null
                            // receiver.
                            final Object adInfo = getAdvertisingIdInfoMethod.invoke(null, context);
                            final Class<?> adInfoClazz = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient$Info");
                            final Method getIdMethod = adInfoClazz.getMethod("getId");
                            final Method isLimitAdTrackingEnabledMethod = adInfoClazz.getMethod("isLimitAdTrackingEnabled");
                            advertisingId = (String) getIdMethod.invoke(adInfo);
                            Logger2.verbose("DeviceInfo", "Retrieved adid is " + advertisingId);
                            limitAdTracking = (Boolean) isLimitAdTrackingEnabledMethod.invoke(adInfo);
                            Logger2.verbose("DeviceInfo", "Retrieved isLimitAdTrackingEnabled is " + limitAdTracking);

                        } catch (Exception e) {

                            // Any failure, including a missing library, cancels the refresh timer;
                            // refreshTimer is then null and is not recreated anywhere in this
                            // class, so no periodic refresh follows.
                            Logger2.warn("DeviceInfo", "Unable to get advertising info: " + e.toString() + ".  Stopping further attempts.");
                            if (refreshTimer != null) {
                                refreshTimer.cancel();
                                refreshTimer = null;
                            }
                        }
                    }

                    // The operator name is read whether the advertising fetch was skipped, failed
                    // or succeeded.
                    networkOperator = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperatorName();

                    // begin timer for refreshing advertisingId
                    if (refreshTimer != null) {
                        // The first refresh runs 60 s from now and then every 60 s, each run
                        // repeating the same rate check and reflective fetch.
                        refreshTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {

                                if (System.currentTimeMillis() - lastAdIdFetchTime.get() < 59999L) {
                                    Logger2.debug("DeviceInfo", "Advertising info retrieved too frequently.  Skipping current attempt.");

                                } else {

                                    lastAdIdFetchTime.set(System.currentTimeMillis());

                                    try {
                                        final Class<?> advertisingIdClientClazz = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
                                        final Method getAdvertisingIdInfoMethod = advertisingIdClientClazz.getMethod("getAdvertisingIdInfo", Context.class);
                                        final Object adInfo = getAdvertisingIdInfoMethod.invoke(null, context);
                                        final Class<?> adInfoClazz = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient$Info");
                                        final Method getIdMethod = adInfoClazz.getMethod("getId");
                                        final Method isLimitAdTrackingEnabledMethod = adInfoClazz.getMethod("isLimitAdTrackingEnabled");
                                        advertisingId = (String) getIdMethod.invoke(adInfo);
                                        Logger2.verbose("DeviceInfo", "Retrieved adid is " + advertisingId);
                                        limitAdTracking = (Boolean) isLimitAdTrackingEnabledMethod.invoke(adInfo);
                                        Logger2.verbose("DeviceInfo", "Retrieved isLimitAdTrackingEnabled is " + limitAdTracking);

                                    } catch (Exception e) {
                                        // A failure here cancels the very timer this task runs on,
                                        // which ends the refresh schedule.
                                        Logger2.warn("DeviceInfo", "Unable to get advertising info: " + e.toString() + ".  Stopping further attempts.");

                                        if (refreshTimer != null) {
                                            refreshTimer.cancel();
                                            refreshTimer = null;
                                        }
                                    }
                                }
                            }
                        }, 1000L * 60L, 1000L * 60L);
                    }

                    // Success is reported even when the advertising fetch failed or was skipped,
                    // because those failures are only logged.
                    setResult(TaskResult.success(null));
                }
            };

            task.run();
            task.waitForResult();
        }
    }

    public static String getManufacturer() {

        return manufacturer;
    }

    public static String getModel() {

        return model;
    }

    public static String getPlatform() {
        return platform;
    }

    public static String getOsVersion() {

        return osVersion;
    }

    public static String getNetworkOperator() {

        // Null until init's task has read it.
        return networkOperator;
    }

    public static String getAdvertisingId() {

        return advertisingId;
    }

    public static boolean isLimitAdTracking() {

        // Unknown counts as limited: a null flag, before or without a successful fetch, returns
        // true.
        return limitAdTracking == null ? true : limitAdTracking;
    }

    public static boolean hasSmsPermission(Context context) {

        return ActivityCompat.checkSelfPermission(context, Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasCallPermission(Context context) {

        return ActivityCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasCalendarPermission(Context context) {

        // Calendar access needs both the read and the write grant; either one missing returns
        // false.
        final int readPermission = ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR);
        final int writePermission = ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALENDAR);

        return readPermission == PackageManager.PERMISSION_GRANTED && writePermission == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasStoragePermission(Context context) {

        return ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    public static String getPackageName() {

        return packageName;
    }

    /**
     * Null if init has not run or reading the package info failed.
     */
    public static Long getVersionCode() {

        return versionCode;
    }
}
