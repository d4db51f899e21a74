/*
 * Decides when to ask the user again for location permissions and about doze mode, spacing
 * repeated asks with growing delays kept in HiddenPrefKey preferences. The geotag flow shows a
 * themed dialog whose answer, yes or no, advances an interval index and stores the next allowed
 * ask time. The doze flow keeps a counter and a due date that callers check with isDozeRequestDue
 * and advance with scheduleDozeRequest until the counter becomes -1.
 */
package com.bridatra.touiteur.permissions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import androidx.core.app.ActivityCompat;

import com.bridatra.ThemedDialogs;
import com.bridatra.touiteur.HiddenPrefKey;
import com.bridatra.touiteur.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public final class PermissionHelper {

    /**
     * Delays in milliseconds, indexed by the stored geotag interval index, which is capped at the
     * last entry so later asks keep using it.
     */
    static long[] RETRY_INTERVALS = new long[]{
            TimeUnit.DAYS.toMillis(3L),
            TimeUnit.DAYS.toMillis(5L),
            TimeUnit.DAYS.toMillis(8L),
            TimeUnit.DAYS.toMillis(13L),
    };

    /**
     * True whenever a next-ask time has been stored, whether or not that time has passed.
     */
    public static boolean isGeoTagPermissionDue() {
        return HiddenPrefKey.preferences().getLong(HiddenPrefKey.NextGeoTagPermissionsAsk) != 0;
    }

    /**
     * Unless force is set, returns false without a dialog while a stored next-ask time lies in the
     * future; a zero time lets the dialog show. Returns true as soon as the dialog is shown,
     * before the user answers.
     */
    public static boolean askGeoTagPermissions(final ArrayList<String> permissions, final Activity activity, boolean force, final int requestCode) {
        if(!force
                && HiddenPrefKey.preferences().getLong(HiddenPrefKey.NextGeoTagPermissionsAsk) != 0
                && HiddenPrefKey.preferences().getLong(HiddenPrefKey.NextGeoTagPermissionsAsk) > System.currentTimeMillis())
            return false;
        Thread.currentThread().getStackTrace();
        final ThemedDialogs.ThemedDialogBuilder builder = ThemedDialogs.create(activity);
        builder.setTitle(R.string.location_permission_alert_title);
        builder.setMessage(R.string.location_permission_alert_message);
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ActivityCompat.requestPermissions(activity,
                        permissions.toArray(new String[permissions.size()]),
                        requestCode);
                // Either answer bumps the index first and then reads it back, so if the stored
                // index starts at 0 the first answer schedules the next ask 5 days out rather than
                // 3; from index 3 on the delay stays at 13 days.
                if(HiddenPrefKey.preferences().getInt(HiddenPrefKey.CurrentGeoTagPermissionsInterval) < (RETRY_INTERVALS.length -1)) {
                    HiddenPrefKey.preferences().setInt(HiddenPrefKey.CurrentGeoTagPermissionsInterval, HiddenPrefKey.preferences().getInt(HiddenPrefKey.CurrentGeoTagPermissionsInterval) + 1);
                }
                HiddenPrefKey.preferences().setLong(HiddenPrefKey.NextGeoTagPermissionsAsk, System.currentTimeMillis() + RETRY_INTERVALS[HiddenPrefKey.preferences().getInt(HiddenPrefKey.CurrentGeoTagPermissionsInterval)]);
            }
        });
        builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(HiddenPrefKey.preferences().getInt(HiddenPrefKey.CurrentGeoTagPermissionsInterval) < (RETRY_INTERVALS.length -1)) {
                    HiddenPrefKey.preferences().setInt(HiddenPrefKey.CurrentGeoTagPermissionsInterval, HiddenPrefKey.preferences().getInt(HiddenPrefKey.CurrentGeoTagPermissionsInterval) + 1);
                }
                HiddenPrefKey.preferences().setLong(HiddenPrefKey.NextGeoTagPermissionsAsk, System.currentTimeMillis() + RETRY_INTERVALS[HiddenPrefKey.preferences().getInt(HiddenPrefKey.CurrentGeoTagPermissionsInterval)]);
            }
        });
        builder.show();
        return true;
    }
    public static boolean askGeoTagPermissions(final ArrayList<String> permissions, final Activity activity) {
        return askGeoTagPermissions(permissions, activity, false, 100);
    }

    /**
     * Due when the counter is not -1, is at most 4, and the current epoch time is past the stored
     * date; the GMT calendar does not change the millisecond value compared.
     */
    public static boolean isDozeRequestDue() {
        int counter = HiddenPrefKey.preferences().getInt(HiddenPrefKey.DozeModeRequestPermissionCounter);
        if (counter != -1 && counter <= 4) {
            long dozeRequestDueDate = HiddenPrefKey.preferences().getLong(HiddenPrefKey.DozeModeRequestPermissionWhen);
            Calendar currentCalendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            long currentTS = currentCalendar.getTimeInMillis();
            if (currentTS > dozeRequestDueDate)
                return true;
        }
        return false;
    }

    /**
     * Each call with the counter below 4 sets the due date factors[counter] days ahead and
     * increments the counter: 0 gives 3 days, 1 gives 5, 2 gives 8, 3 gives 13. A call at 4 stores
     * -1 without a new date, after which isDozeRequestDue returns false and this method returns at
     * once.
     */
    public static void scheduleDozeRequest() {
        int[] factors = new int[] {3, 5, 8, 13};
        int counter = HiddenPrefKey.preferences().getInt(HiddenPrefKey.DozeModeRequestPermissionCounter);
        if (counter == -1) {
            return;
        } else if (counter < 4) {
            //next request
            Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            cal.add(Calendar.DATE, factors[counter]);
            HiddenPrefKey.preferences().setInt(HiddenPrefKey.DozeModeRequestPermissionCounter, ++counter);
            HiddenPrefKey.preferences().setLong(HiddenPrefKey.DozeModeRequestPermissionWhen, new Long(cal.getTimeInMillis()));
        } else if (counter == 4) {
            //last request scheduled
            HiddenPrefKey.preferences().setInt(HiddenPrefKey.DozeModeRequestPermissionCounter, -1);
        }

    }

    /**
     * The OK button only dismisses the dialog; the grant button runs the caller's listener, which
     * does any follow-up.
     */
    public static void showDozeModeWarning (Activity activity, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        AlertDialog dialog = builder.setMessage(R.string.warning_doze_mode)
                .setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setPositiveButton(R.string.grant_permission, listener)
                .create();
        dialog.show();
    }
}
