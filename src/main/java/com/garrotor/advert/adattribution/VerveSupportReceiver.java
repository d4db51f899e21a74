/*
 * Broadcast receiver that turns SDK broadcasts into starts of VerveSupportService while the SDK is
 * on. A restricted service gets a retry scheduled instead. "start_collect" and eight other known
 * actions are started through ServiceLauncher with the action kept. Every other action, or a null
 * intent, falls back to startSupportService with this class's canonical name as the sign.
 */
package com.garrotor.advert.adattribution;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.garrotor.advert.RetryScheduler;
import com.garrotor.advert.VerveAdSDK;
import com.garrotor.advert.internal.SdkUtils;
import com.garrotor.advert.internal.ServiceLauncher;

public final class VerveSupportReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        if (!VerveAdSDK.isOn(context)) {
            return;
        } else if (SdkUtils.isServiceRestricted(context)) {
            RetryScheduler.schedule(context, 4000, 60000L);
        } else {
            Intent serviceIntent = null;
            String action = null;
            if (intent != null) {
                action = intent.getAction();
            }
            if ("start_collect".equals(action)) {
                Intent collectIntent = new Intent(context, VerveSupportService.class);
                // intent is not null here, since the action matched "start_collect"; an empty
                // PayloadCollect value is not passed on.
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    String string = extras.getString("PayloadCollect");
                    if (!TextUtils.isEmpty(string)) {
                        collectIntent.putExtra("collect_name", string);
                    }
                }
                serviceIntent = collectIntent;
            } else if (!("start_deliver".equals(action) || "start_location_request".equals(action) || "request_configuration".equals(action) || "force_deliver".equals(action) || "geofence_query_request".equals(action) || "geofence_sort_request".equals(action) || "geofence_dispatch_events_request".equals(action) || "start_swirl".equals(action))) {
                // This path builds its own intent with the "start_support_service" action and does
                // not go through ServiceLauncher.
                SupportServiceUtils.startSupportService(context, getClass().getCanonicalName());
            } else {
                serviceIntent = new Intent(context, VerveSupportService.class);
            }
            if (serviceIntent != null) {
                serviceIntent.setAction(action);
                ServiceLauncher.getInstance().startService(context, serviceIntent);
            }
        }
    }
}
