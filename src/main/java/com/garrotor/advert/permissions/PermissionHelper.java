/*
 * Static helpers that check whether the app holds a permission at runtime and whether its manifest
 * requests it, and that start a permission request screen. Runtime checks go through
 * checkPermission and manifest checks through manifestIncludesPermission. The location, storage
 * and Bluetooth helpers combine these two with fixed permission strings. Both base checks return
 * false instead of throwing when the platform call fails.
 */
package com.garrotor.advert.permissions;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import androidx.core.content.ContextCompat;

import com.garrotor.advert.AdSdkLogger;
import com.garrotor.advert.internal.Logger;

import java.util.Arrays;

public class PermissionHelper {

    public static boolean checkPermission(Context context, String permission) {
        boolean hasPermission = false;

        // Any Throwable from the platform check is logged and treated as not granted, so callers
        // get false rather than an exception.
        try {
            hasPermission = ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
        } catch (Throwable e) {
            Logger.logWarning("checkSelfPermission: " + e.getMessage());
        }

        return hasPermission;
    }

    public static boolean hasFINEPermission(Context context) {
        return checkPermission(context, Permission.FINE_LOCATION.getValue());
    }

    public static boolean hasCOARSEPermission(Context context) {
        return checkPermission(context, Permission.COARSE_LOCATION.getValue());
    }

    public static boolean hasStoragePermission(Context context) {
        return checkPermission(context, Permission.WRITE_STORAGE.getValue());
    }

    /**
     * True when either fine or coarse location is granted. Fine is checked first, and coarse is
     * checked only when fine is missing.
     */
    public static boolean hasLocationPermission(Context context) {
        return hasFINEPermission(context) || hasCOARSEPermission(context);
    }

    public static void requestPermission(Context context, Permission permission, int requestCode) {
        Intent requestIntent = RequestPermissionActivity.createIntent(context, permission, requestCode);

        // Starting an activity from a non-Activity context, such as an Application, needs
        // FLAG_ACTIVITY_NEW_TASK because there is no caller task to join.
        if (!(context instanceof Activity)) {
            requestIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        context.startActivity(requestIntent);
    }

    public static boolean manifestIncludesPermission(Context context, String permission) {
        PackageInfo pi = null;
        try {
            pi = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
        } catch (Exception e) {
            AdSdkLogger.logDebug("e: "+e.getMessage());
        }

        // False when the package lookup failed, when the app requests no permissions
        // (requestedPermissions is null), or when the exact string is absent.
        return (pi != null && pi.requestedPermissions != null && Arrays.asList(pi.requestedPermissions).contains(permission));
    }

    public static boolean manifestIncludesFineLocation(Context context) {
        return manifestIncludesPermission(context, Permission.FINE_LOCATION.getValue());
    }

    /**
     * All three checks run regardless of their outcome. The result is true only if the manifest
     * lists both Bluetooth permissions and both are granted.
     */
    public static boolean isBluetoothAndAdminPermission(Context context) {
        boolean manifestIncludes = manifestIncludesBluetoothAndAdmin(context);
        boolean hasBluetooth = checkPermission(context, "android.permission.BLUETOOTH");
        boolean hasBluetoothAdmin = checkPermission(context, "android.permission.BLUETOOTH_ADMIN");
        return manifestIncludes && hasBluetooth && hasBluetoothAdmin;
    }

    public static boolean manifestIncludesBluetoothAndAdmin(Context context) {
        boolean includesBluetooth = manifestIncludesPermission(context, "android.permission.BLUETOOTH");
        boolean includesBluetoothAdmin = manifestIncludesPermission(context, "android.permission.BLUETOOTH_ADMIN");
        return includesBluetooth && includesBluetoothAdmin;
    }

}
