package com.valvonex.sdk.privacy;

import android.content.Context;
import android.content.SharedPreferences;

import com.valvonex.sdk.util.Logger2;
import com.valvonex.sdk.util.PrefsUtil;

/**
 * This is a helper class for accessing IAB CCPA information.
 * The value is read from the SharedPreferences under the
 * key "IABUSPrivacy_String".
 *
 * Notes about this class:
 * - this is a final class with only static methods.
 * - the method returns null if the data cannot be read for any reason
 */
public final class CcpaInfo {

    /**
     * Get the IAB US Privacy string from the SharedPreferences, null if not found or cannot be read.
     * @param context any Context.
     * @return the value of the US Privacy string.  null if it cannot be read.
     */
    static public String getUsPrivacyString(Context context) {
        // Preference files are checked in the order PrefsUtil returns them. The first file that
        // contains the key decides the result, even when its value cannot be read.
        for (SharedPreferences prefs : PrefsUtil.getAllPreferences(context)) {
            if (prefs.contains("IABUSPrivacy_String")) {
                try {
                    // If the key holds a non-string value, getString throws. That returns null
                    // here instead of trying the next file.
                    return prefs.getString("IABUSPrivacy_String", null);
                }
                catch (Exception e) {
                    Logger2.warn("IabCcpaFacade",
                             "Could not read value of IABUSPrivacy_String from SharedPreferences: " + e.toString());
                    return null;
                }
            }
        }
        return null;
    }
}
