package com.valsalor.dvsdk.utils.gps;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

/**
 * Reads the Google advertising id into ClientMetadata, off the main thread, and tells the listener
 * on the main thread once it is there.
 */
public class GpsHelper {

    public interface GpsHelperListener {
        void onFetchAdInfoCompleted();
    }

    public static boolean isLimitAdTrackingEnabled(Context context) {
        ClientMetadata clientMetadata = ClientMetadata.getInstance(context);
        // Both must hold, so tracking counts as not limited until the id has been fetched.
        return clientMetadata.isAdvertisingInfoSet() && clientMetadata.isDoNotTrackSet();
    }

    public static void fetchAdvertisingInfoAsync(final Context context, final GpsHelperListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // This call blocks and must not run on the main thread, hence the worker
                    // thread.
                    AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
                    ClientMetadata.getInstance(context).setAdvertisingInfo(info.getId(), info.isLimitAdTrackingEnabled());
                } catch (Exception e) {
                    // No Google Play services here: no advertising id.
                    return;
                }
                // The catch above returns first, so on any failure the listener is never called
                // and callers must not wait on it.
                if (listener != null) {
                    // The listener always runs on the main thread.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onFetchAdInfoCompleted();
                        }
                    });
                }
            }
        }, "GpsHelper").start();
    }
}
