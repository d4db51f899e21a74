package com.garrotor.advert.adattribution;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.garrotor.advert.internal.DeviceIdUtils;
import com.garrotor.advert.payload.LatInfo;

/**
 * Task for fetching info about Google advertising id.
 * The fetched info is saved by this task.
 */
class LatInfoFetchTask extends AsyncTask<Void, Void, LatInfo> {
    private final Context context;
    private final LatChecker.LatCheckerListener listener;
    final LatChecker owner;

    /**
     * Constructor
     * @param context A context
     * @param listener A Lat info listener
     */
    public LatInfoFetchTask(LatChecker owner, Context context,
                            LatChecker.LatCheckerListener listener) {

        super();
        this.owner = owner;
        this.context = context;
        this.listener = listener;
    }

    @Override
    protected com.garrotor.advert.payload.LatInfo doInBackground(Void... params) {
        // Runs on a worker thread. Fetching the advertising id may block, and must not run on the
        // main thread.
        return lookUpLatInfo(params);
    }

    @Override
    protected void onPostExecute(com.garrotor.advert.payload.LatInfo result) {
        deliverResult(result);
    }

    protected com.garrotor.advert.payload.LatInfo lookUpLatInfo(Void...args) {
        DeviceIdUtils deviceIdUtils = new DeviceIdUtils();
        AdvertisingIdClient.Info adInfo = deviceIdUtils.getGoogleAdvertisingIdInfo(context);

        com.garrotor.advert.payload.LatInfo latInfo = new com.garrotor.advert.payload.LatInfo();

        // A missing client info or an empty id falls back to the locally stored or newly created
        // id, with source "v".
        if (adInfo == null || TextUtils.isEmpty(adInfo.getId())) {
            // no Google advertising id available, fall back to the stored or newly created own id

            latInfo.source = "v";

            // The limit-tracking flag is still honored when info exists but its id is empty. If
            // info is null, latEnabled keeps its default value.
            if(adInfo != null) {
                latInfo.latEnabled = adInfo.isLimitAdTrackingEnabled();
            }

            SharedPreferences prefs = context.getSharedPreferences("verveapi", Context.MODE_PRIVATE);

            latInfo.deviceId = deviceIdUtils.loadOrCreateVerveAdvertisingId(context, prefs, true);
        }
        else {
            latInfo.deviceId = adInfo.getId();
            latInfo.latEnabled = adInfo.isLimitAdTrackingEnabled();
            // Source records whether the user limited ad tracking: "gr" when limited, "g"
            // otherwise.
            latInfo.source = latInfo.latEnabled ? "gr" : "g";
        }

        // The result is saved on the background thread, before it is delivered on the UI thread.
        owner.saveLatInfo(context, latInfo);

        return latInfo;
    }

    /**
     * Delivers the result to listener
     * @param result The result
     */
    protected void deliverResult(com.garrotor.advert.payload.LatInfo result) {
        if (listener != null) {
            listener.onLatInfoReceived(result);
        }
    }
}
