/*
 * An Android service that accepts start commands only when their "sign" extra names one of a fixed
 * set of sender classes, and passes accepted intents and their action to a SupportHelper. A static
 * running flag turns on when a start-support-service action arrives and turns off in onDestroy.
 * The helper only gets intents while that flag is set. The helper's stop callback ends the
 * service, and binding yields an AppStateBinder only for intents marked with the VerveAdSDK extra.
 */
package com.garrotor.advert.adattribution;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.garrotor.advert.AdView;
import com.garrotor.advert.VerveAdSDK;
import com.garrotor.advert.internal.InternalIntentSender;

import java.util.ArrayList;

public final class VerveSupportService extends Service {

    public static final int REQUEST_STORAGE_PERMISSIONS_MRAID_CODE = 60002;
    public static final int REQUEST_STORAGE_PERMISSIONS_SHARE_CODE = 60003;

    public static final String COLLECT_NAME = "collect_name";

    public static final String
            ACTION_REQUEST_CONFIGURATION         = "request_configuration",
            ACTION_START_COLLECT                 = "start_collect",
            ACTION_START_DELIVER                 = "start_deliver",
            ACTION_START_LOCATION_REQUEST        = "start_location_request",
            ACTION_START_SWIRL                   = "start_swirl",
            ACTION_START_SUPPORT_SERVICE         = "start_support_service",
            ACTION_STOP_SERVICE                  = "stop_service",
            ACTION_REQUEST_FORCE_DELIVER         = "force_deliver",
            PARTNER_KEYWORD = "verve_sdk_partner_keyword";

    /**
     * Static, so it outlives any one service instance in the process. onDestroy must clear it.
     */
    private static boolean running;

    final ArrayList<String> signs = new ArrayList<>();
    /**
     * Partner keywords the app asked to keep (see AppStateBinder), and whether each named keyword
     * is kept.
     */
    final ArrayList<String> partnerKeywords = new ArrayList<>();
    final java.util.HashMap<String, Boolean> keywordSettings = new java.util.HashMap<>();
    SupportHelper helper;

    public static boolean isRunning() {
        return running;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Any other bind request gets null, so the client receives no binder.
        if (intent.getBooleanExtra("VerveAdSDK", false)) {
            return new AppStateBinder(this);
        }

        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Only intents signed by one of these classes are handled
        signs.add(AttributionIntentSender.class.getCanonicalName());
        signs.add(VerveSupportReceiver.class.getCanonicalName());
        signs.add(AdView.class.getCanonicalName());
        signs.add(VerveAdSDK.class.getCanonicalName());
        signs.add(InternalIntentSender.class.getCanonicalName());

        // The helper lives from onCreate to onDestroy and is null outside that window.
        // setAppInBackground must only be called while the service is alive.
        helper = new SupportHelper(getApplication());
        helper.setListener(new SupportHelper.Listener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onStop() {
                stopSelf();
            }
        });
    }

    private void handleIntent(Intent intent) {
        if (intent == null) {
            // SDK was restarted by system
            intent = new Intent(ACTION_START_SUPPORT_SERVICE);
        }

        String action = intent.getAction();

        // If the support service is not running
        if(!running) {
            // If restart case
            if(ACTION_START_SUPPORT_SERVICE.equals(action)) {
                running = true;
            }
        }

        if(!signs.contains(intent.getStringExtra("sign"))) {
            return;
        }

        // Stop service if stop call received and also if SDK not turned on
        if(ACTION_STOP_SERVICE.equals(action) || !VerveAdSDK.isOn(this)) {
            stopSelf();
            return;
        }

        if(running) {
            helper.handleIntent(intent, action);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handleIntent(intent);
        // Asks the system to recreate the service after it is killed, which leads to the
        // null-intent path above.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cleared so that a later instance waits for a new start action before it forwards intents
        // to its helper.
        running = false;
        helper.release();
        helper = null;
    }

    public void setAppInBackground(boolean isInBackground){
        helper.setAppInBackground(isInBackground);
    }

}
