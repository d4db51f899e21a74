/*
 * Chooses a notification sound URI from preferences: seasonal sounds come first when the AppUtils
 * date checks pass and AllowEasterRing is on, then the named preference, with "custom" using the
 * stored ringtone. It returns null for any other preference or an empty custom ringtone, and
 * callers then use the default sound. The builder field is only a holder filled in by
 * NotificationBuilder.
 */
package com.bridatra.touiteur.notifications;

import android.net.Uri;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.bridatra.touiteur.AppUtils;
import com.bridatra.touiteur.UserPreferences;

import java.util.Random;

public final class NotificationSoundPicker {
	NotificationCompat.Builder builder;

    public static Uri getNotificationSound() {
        Uri mysound = null;
		final String prefSound = UserPreferences.getInstance().getString(UserPreferences.NotificationSound);
        // The seasonal checks override any chosen sound; callers test for "no" before calling, so
        // silence still wins.
        if (AppUtils.isHolidayPeriod() && UserPreferences.getInstance().getBoolean(UserPreferences.AllowEasterRing)) {
            mysound = Uri.parse("android.resource://com.bridatra.touiteur/2131755010");
		}
		else if (AppUtils.isHalloween() && UserPreferences.getInstance().getBoolean(UserPreferences.AllowEasterRing)) {
			mysound = Uri.parse("android.resource://com.bridatra.touiteur/2131755018");
        }
        else if (prefSound.equalsIgnoreCase("bird")) {
            // nextInt(3) yields 0, 1 or 2, so every case sets a sound, and each call may pick a
            // different one.
            switch (new Random().nextInt(3)) {
                case 0:
                    mysound = Uri.parse("android.resource://com.bridatra.touiteur/2131755011");
                    break;
                case 1:
                    mysound = Uri.parse("android.resource://com.bridatra.touiteur/2131755012");
                    break;
                case 2:
                    mysound = Uri.parse("android.resource://com.bridatra.touiteur/2131755013");
                    break;
            }
        }
		else if (prefSound.equalsIgnoreCase("crow")) {
			mysound = Uri.parse("android.resource://com.bridatra.touiteur/2131755018");
		}
		else if (prefSound.equalsIgnoreCase("bells")) {
			mysound = Uri.parse("android.resource://com.bridatra.touiteur/2131755010");
		}
        else if (prefSound.equalsIgnoreCase("custom")){
			final String customRing = UserPreferences.getInstance().getString(UserPreferences.NotificationRingtone);
            // A null or empty ringtone string leaves the result null.
            if (!TextUtils.isEmpty(customRing)) {
                mysound = Uri.parse(customRing);
            }
        }
        return mysound;
    }
}
