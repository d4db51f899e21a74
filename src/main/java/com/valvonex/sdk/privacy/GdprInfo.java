package com.valvonex.sdk.privacy;

import android.content.Context;
import android.content.SharedPreferences;

import com.valvonex.sdk.util.Logger2;
import com.valvonex.sdk.util.PrefsUtil;

/**
 * This is a helper class for accessing IAB GDPR information.
 * The values are read from the SharedPreferences with the following
 * keys:
 *    IABTCF_gdprApplies         (integer)
 *    IABTCF_PolicyVersion       (integer)
 *    IABTCF_CmpSdkID            (integer)
 *    IABTCF_TCString            (string)
 *
 * Notes about this class:
 * - this is a final class with only static methods.
 * - the String method returns null and the int methods return -1 if the data cannot be read
 *   for any reason
 */
public final class GdprInfo {

    /**
     * Get the IAB GDPR TC String from the SharedPreferences, null if not found or cannot be read.
     * @param context any Context.
     * @return the value of the TC String.  null if it cannot be read.
     */
    static public String getTcString(Context context) {
        // Within each file the TCF key is checked before the legacy key. A file holding only the
        // legacy key therefore wins over a later file that holds the TCF key.
        for (SharedPreferences prefs : PrefsUtil.getAllPreferences(context)) {
            if (prefs.contains("IABTCF_TCString")) {
                try {
                    // A non-string value throws and returns null at once. The legacy key and the
                    // remaining files are then not checked.
                    return prefs.getString("IABTCF_TCString", null);
                }
                catch (Exception e) {
                    Logger2.warn("IabGdprFacade",
                             "Could not read value of IABTCF_TCString from SharedPreferences: " + e.toString());
                    return null;
                }
            }

            // Fall back to the legacy consent key.
            if (prefs.contains("IABConsent_ConsentString")) {
                try {
                    // Legacy key, reached only when this file has no IABTCF_TCString. Its value is
                    // returned as-is, in whatever format it was stored.
                    return prefs.getString("IABConsent_ConsentString", null);
                }
                catch (Exception e) {
                    Logger2.warn("IabGdprFacade",
                            "Could not read value of IABConsent_ConsentString from SharedPreferences: " + e.toString());
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Get the CMP SDK ID from the SharedPreferences, -1 if not found or cannot be read.
     * @param context any Context
     * @return the value of the CMP SDK ID.  -1 if it cannot be read.
     */
    static public int getCmpSdkId(Context context) {
        for (SharedPreferences prefs : PrefsUtil.getAllPreferences(context)) {
            if (prefs.contains("IABTCF_CmpSdkID")) {
                try {
                    // getInt throws if the value was stored as another type, such as a string.
                    // That case ends as -1, the same result as a missing key.
                    return prefs.getInt("IABTCF_CmpSdkID", -1);
                }
                catch (Exception e) {
                    Logger2.warn("IabGdprFacade",
                            "Could not read value of IABTCF_CmpSdkID from SharedPreferences: " + e.toString());
                    return -1;
                }
            }
        }
        return -1;
    }

    /**
     * Get the CMP TC String policy version from the SharedPreferences, -1 if not found, or cannot be read.
     * @param context any Context
     * @return the value of the TC String policy version.  -1 if it cannot be read.
     */
    static public int getPolicyVersion(Context context) {
        for (SharedPreferences prefs : PrefsUtil.getAllPreferences(context)) {
            if (prefs.contains("IABTCF_PolicyVersion")) {
                try {
                    // Same as the CMP SDK ID: the first file containing the key decides, and a
                    // non-int value gives -1.
                    return prefs.getInt("IABTCF_PolicyVersion", -1);
                }
                catch (Exception e) {
                    Logger2.warn("IabGdprFacade",
                            "Could not read value of IABTCF_PolicyVersion from SharedPreferences: " + e.toString());
                    return -1;
                }
            }
        }
        return -1;
    }

    /**
     * Get whether or not GDPR applies from the SharedPreferences, -1 if not found or cannot be read.
     * @param context any Context
     * @return whether or not GDPR applies, -1 if it cannot be read.
     */
    static public int getGdprApplies(Context context) {
        for (SharedPreferences prefs : PrefsUtil.getAllPreferences(context)) {
            if (prefs.contains("IABTCF_gdprApplies")) {
                try {
                    // The TCF value is returned unchecked, so any stored int passes through, not
                    // only 0 or 1.
                    return prefs.getInt("IABTCF_gdprApplies", -1);
                }
                catch (Exception e) {
                    Logger2.warn("IabGdprFacade",
                            "Could not read value of IABTCF_gdprApplies from SharedPreferences: " + e.toString());
                    return -1;
                }
            }

            // Fall back to the legacy key, which is stored as a string.
            if (prefs.contains("IABConsent_SubjectToGDPR")) {
                try {
                    // The legacy value is a string. Only "1" and "0" map to 1 and 0; any other
                    // text, such as "true", gives -1.
                    String value = prefs.getString("IABConsent_SubjectToGDPR", "-1");
                    if ("1".equals(value) || "0".equals(value)) {
                        return Integer.valueOf(value);
                    } else {
                        return -1;
                    }
                }
                catch (Exception e) {
                    Logger2.warn("IabGdprFacade",
                            "Could not read value of IABConsent_SubjectToGDPR from SharedPreferences: " + e.toString());
                    return -1;
                }
            }
        }
        return -1;
    }

    /**
     * Whether a consent management platform has stored its CMP SDK ID in the SharedPreferences.
     * @param context any Context
     * @return true if a CMP SDK ID can be read.
     */
    static public boolean isCmpPresent(Context context) {
        return getCmpSdkId(context) != -1;
    }
}
