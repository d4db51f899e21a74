/*
 * Works out the user id sent with ad requests and keeps it in SharedPreferences and in a file on
 * external storage. setRequestUID first asks Google Play services for the advertising id. If that
 * succeeds, the request gets that id with status "g", or "gr" when limit-ad-tracking is on.
 * Otherwise it gets the SDK's own random UUID from loadOrCreateVerveAdvertisingId, with status
 * "v". The Google result is then cached in preferences, so setRequestUIDFromPreferences can later
 * fill a request from preferences alone.
 */
package com.garrotor.advert.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.garrotor.advert.AdSdkLogger;
import com.garrotor.advert.VerveAdSDK;
import com.garrotor.advert.permissions.Permission;
import com.garrotor.advert.permissions.PermissionHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

public class DeviceIdUtils {

    /**
     * Both paths are fixed at construction from the external storage root: a garrotor directory
     * holding a file named vid.
     */
    private final File idFile;
    private final File storageDir;

    public DeviceIdUtils() {
        final String sdcard = Environment.getExternalStorageDirectory().getPath();
        storageDir = new File(sdcard, "garrotor");
        idFile = new File(storageDir, "vid");
    }

    public String getGoogleAdvertisingIdFromPref(SharedPreferences preferences) {
        return preferences.getString("g_id", null);
    }

    /**
     * Reads false when the key is absent, so a missing cache counts as tracking not limited.
     */
    public boolean getGoogleAdvertisingIsLATFromPref(SharedPreferences preferences) {
        return preferences.getBoolean("g_isLAT", false);
    }

    /**
     * A null info removes both keys, so setRequestUIDFromPreferences then falls back to the SDK id
     * with status "v" instead of reusing an older Google id.
     */
    void saveGoogleIdToPrefs(Context context, SharedPreferences preferences, AdvertisingIdClient.Info advertisingIdInfo) {

        if (advertisingIdInfo != null) {
            preferences.edit()
                    .putString("g_id", advertisingIdInfo.getId())
                    .putBoolean("g_isLAT", advertisingIdInfo.isLimitAdTrackingEnabled())
                    .apply();
        } else {
            preferences.edit()
                    .remove("g_id")
                    .remove("g_isLAT")
                    .apply();
        }
    }

    public String getVerveAdvertisingIdFromPref(SharedPreferences preferences) {
        return preferences.getString("v_id", null);
    }

    void saveVerveIdToPrefs(SharedPreferences preferences, String vid) {
        // apply writes asynchronously, but the in-memory preferences hold the new value at once,
        // so a read right after sees it.
        preferences.edit().putString("v_id", vid).apply();
    }

    /**
     * Every failure is logged and swallowed. A null return means no Google id was obtained, and
     * callers fall back to the SDK id.
     */
    public AdvertisingIdClient.Info getGoogleAdvertisingIdInfo(Context context) {

        AdvertisingIdClient.Info adInfo = null;
        //try to initialize advertisingID from Google Play Services client
        try {
            adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);

        } catch (IOException e) {
            // Connection to Google Play services failed.
            AdSdkLogger.logDebug("DeviceUtils, Connection to Google Play Services failed.");
        } catch (GooglePlayServicesNotAvailableException e) {
            // Google Play is not installed on this device.
            AdSdkLogger.logDebug("DeviceUtils, Indicating that Google Play is not installed on this device.");
        } catch (GooglePlayServicesRepairableException e) {
            //recoverable
            AdSdkLogger.logDebug("DeviceUtils, Indicating that there was a recoverable error connecting to Google Play Services.");
        } catch (Exception e) {
            Logger.logWarning("GooglePlayServices not available: " + e.getMessage());
        }
        return adInfo;
    }

    /**
     * Loads the GarroTor ADID from SharedPrefs and the file on external storage,
     * creating and saving a new one if neither has it.
     *
     * @param context                context used for the storage permission request
     * @param preferences            preferences holding the id
     * @param checkStoragePermission whether to request the storage permission when it is missing
     * @return garrotor advertising id
     */
    public String loadOrCreateVerveAdvertisingId(Context context, SharedPreferences preferences, boolean checkStoragePermission) {

        AdSdkLogger.logDebug("Loading VerveAdvertisingId from SharedPreferences and file.");

        String sdkUidFromPref = getVerveAdvertisingIdFromPref(preferences);
        String sdkUidFromFile = readVerveIdFromFile();

        // When both copies exist and differ, the file wins. For example, with "A" in preferences
        // and "B" in the file, preferences are rewritten to "B" and "B" is returned.
        if (sdkUidFromPref != null) {
            if (sdkUidFromFile != null) {
                if (sdkUidFromPref.equals(sdkUidFromFile)) {
                    AdSdkLogger.logDebug("VerveAdvertisingId found in SharedPreferences and file (" + sdkUidFromPref + ").");
                } else { // Found in SharedPreferences but not the same as in file.
                    AdSdkLogger.logDebug("VerveAdvertisingId found in SharedPreferences (" + sdkUidFromPref + ") but not the same as in file (" + sdkUidFromFile + "). Updating SharedPreferences.");
                    saveVerveIdToPrefs(preferences, sdkUidFromFile);
                    sdkUidFromPref = sdkUidFromFile;
                }
            } else { // Found in SharedPreferences but not in file.
                AdSdkLogger.logDebug("VerveAdvertisingId found in SharedPreferences (" + sdkUidFromPref + ") but not in file. Saving it to file.");
                // Write failures are only logged, so without storage access the id lives in
                // preferences alone until a later call manages to write the file.
                writeVerveIdToFile(sdkUidFromPref);
            }
        } else if (sdkUidFromFile != null) { // Not in SharedPreferences but in file.
            AdSdkLogger.logDebug("VerveAdvertisingId not found in SharedPreferences but found in file (" + sdkUidFromFile + "). Updating SharedPreferences.");
            saveVerveIdToPrefs(preferences, sdkUidFromFile);
            sdkUidFromPref = sdkUidFromFile;
        } else { // Not found in SharedPreferences and not in file. Create a new ID and save to SharedPrefs and to a file on external storage
            AdSdkLogger.logDebug("VerveAdvertisingId not found.");
            //create random
            sdkUidFromPref = UUID.randomUUID().toString();
            AdSdkLogger.logDebug("New random VerveAdvertisingId (" + sdkUidFromPref + ") created. Updating SharedPreferences and saving it to file.");
            saveVerveIdToPrefs(preferences, sdkUidFromPref);
            writeVerveIdToFile(sdkUidFromPref);
        }

        // The default treats runtime storage permission as needed from API 23 on. The value from
        // handleStoragePermission replaces it, and if that call throws, the default stands.
        boolean isWriteStorageNeeded = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
        try {
            isWriteStorageNeeded = VerveAdSDK.instance().handleStoragePermission();
        } catch (Exception e) {
        }

        // The request only starts the permission flow. The id returned below does not depend on
        // its outcome.
        if (checkStoragePermission && !PermissionHelper.hasStoragePermission(context) && isWriteStorageNeeded) {
            PermissionHelper.requestPermission(context, Permission.WRITE_STORAGE, 60001);
        }

        return sdkUidFromPref;
    }

    private String readVerveIdFromFile() {
        String result = null;

        // Returns null when the file is missing or any read step fails. Otherwise the whole file
        // is read into a string with the platform default charset.
        if (idFile.exists()) {
            RandomAccessFile raf = null;
            try {
                raf = new RandomAccessFile(idFile, "r");

                byte[] data = new byte[(int) raf.length()];
                raf.readFully(data);
                result = new String(data);
            } catch (FileNotFoundException e) {
                Logger.logWarning("File cannot be opened: " + e.getMessage());
            } catch (IOException e) {
                Logger.logWarning("I/O error: " + e.getMessage());
            } catch (Exception e) {
                Logger.logWarning("Error: " + e.getMessage());
            } finally {
                // Closing in finally releases the file handle on every path; errors on close are
                // ignored.
                if (raf != null) {
                    try {
                        raf.close();
                    } catch (IOException e) {
                    }
                }
            }
        }

        return result;
    }

    private void writeVerveIdToFile(String vid) {
        // Creates the directory tree when it is missing. If that fails, nothing is written and
        // preferences alone hold the id.
        if (!storageDir.exists() && !storageDir.mkdirs()) {
            AdSdkLogger.logDebug("Cannot create directory on external storage.");
            return;
        }

        FileOutputStream fileOutputStream = null;
        try {
            // Opening without append truncates any existing file, so the file holds only the
            // latest id.
            fileOutputStream = new FileOutputStream(idFile);
            // Encodes with the platform default charset, matching the String constructor in
            // readVerveIdFromFile.
            fileOutputStream.write(vid.getBytes());
        } catch (FileNotFoundException e) {
            Logger.logWarning("File cannot be opened: " + e.getMessage());
        } catch (IOException e) {
            Logger.logWarning("I/O error: " + e.getMessage());
        } catch (Exception e) {
            Logger.logWarning("Error: " + e.getMessage());
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                }
            }
        }
    }

    public void setRequestUID(BaseRequest request, Context context) {
        // Uses the private preferences file named verveapi.
        SharedPreferences preferences = context.getSharedPreferences("verveapi", Context.MODE_PRIVATE);
        setRequestUID(request, context, preferences);
    }

    public void setRequestUID(BaseRequest request, Context context, SharedPreferences preferences) {

        // Does the Google lookup on every call, which is a blocking call into Play services.
        AdvertisingIdClient.Info adInfo = getGoogleAdvertisingIdInfo(context);

        if (adInfo != null) {
            request.setUi(adInfo.getId());
            request.setUis(adInfo.isLimitAdTrackingEnabled() ? "gr" : "g");
        } else {
            // Passing true may trigger a storage permission request when no Google id is
            // available.
            request.setUi(loadOrCreateVerveAdvertisingId(context, preferences, true));
            request.setUis("v");
        }

        // Runs after the request is filled, also when adInfo is null, so the cached Google id
        // always reflects the latest lookup.
        saveGoogleIdToPrefs(context, preferences, adInfo);
    }

    /**
     * Reads preferences only, with no Play services call and no file access. If no Google id is
     * cached and no SDK id was ever stored, ui is set to null.
     */
    public void setRequestUIDFromPreferences(BaseRequest request, SharedPreferences preferences) {
        String fallbackId = getVerveAdvertisingIdFromPref(preferences);
        String advertisingId = getGoogleAdvertisingIdFromPref(preferences);
        boolean isLimited = getGoogleAdvertisingIsLATFromPref(preferences);

        if (advertisingId != null) {
            request.setUi(advertisingId);
            request.setUis(isLimited ? "gr" : "g");
        } else {
            request.setUi(fallbackId);
            request.setUis("v");
        }
    }
}
