// Stand-in for the ELNOTEC proximity engine (com.elnotec), which cannot be had here: only the members
// the engine facade (ELNOTECEngine) and the ad SDK call. There is no ELNOTEC server and no beacon
// scanning, so no signal is ever reported.
package com.elnotec.sdk;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import androidx.fragment.app.FragmentActivity;

import com.elnotec.sdk.location.LocationManager;
import com.elnotec.sdk.state.LocationState;
import com.elnotec.system.ble.BleManager;
import com.elnotec.system.classes.ELNOTECStatusCallback;
import com.elnotec.system.exceptions.MissingApplicationIdException;

import java.util.HashMap;
import java.util.Map;

/**
 * The engine service: it keeps the alias, metadata and options the app gives it. There is no
 * ELNOTEC server, so nothing is sent and no signal is reported.
 */
public class ELNOTECService extends Service {

    public static ELNOTECService instance;

    private static String alias = null;
    private static String applicationId = null;
    private static final Map<String, Object> visitMetadata = new HashMap<>();
    private static final Map<String, Object> registrationMetadata = new HashMap<>();
    private static final Map<String, Object> options = new HashMap<>();
    private static FragmentActivity notificationActivity;

    private IBeaconScanHandler iBeaconScanHandler;

    public class LocalBinder extends Binder {
        public final ELNOTECService service = ELNOTECService.this;
    }

    private final IBinder binder = new LocalBinder();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            applicationId = intent.getStringExtra("application_id_extra");
            Object extra = intent.getSerializableExtra("options_extra");
            if (extra instanceof Map) {
                options.putAll((Map<String, Object>) extra);
            }
        }
        instance = this;
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        instance = this;
        return binder;
    }

    public void setIBeaconScanHandler(IBeaconScanHandler handler) {
        this.iBeaconScanHandler = handler;
    }

    public static void registerNotificationActivity(FragmentActivity activity) {
        notificationActivity = activity;
    }

    public static void deactivateLocation() {
        LocationState.activated = false;
        LocationManager.getInstance().stopUpdatingLocation();
        BleManager.getInstance().stopScanning();
    }

    public static void setAlias(String newAlias, ELNOTECStatusCallback callback) {
        alias = newAlias;
        if (callback != null) {
            callback.onSuccess(newAlias);
        }
    }

    public static void removeAlias(ELNOTECStatusCallback callback) {
        String old = alias;
        alias = null;
        if (callback != null) {
            callback.onSuccess(old);
        }
    }

    public static String getAlias() {
        return alias;
    }

    public static void addVisitMetadata(String key, Object value) {
        visitMetadata.put(key, value);
    }

    public static void addVisitMetadataHashmap(HashMap<String, Object> metadata) {
        visitMetadata.putAll(metadata);
    }

    public static void addRegistrationMetadata(String key, Object value) {
        registrationMetadata.put(key, value);
    }

    public static void updateEngineOptions(HashMap<String, Object> newOptions) throws MissingApplicationIdException {
        if (applicationId == null) {
            throw new MissingApplicationIdException();
        }
        options.putAll(newOptions);
    }

    public static void shutdown() {
        deactivateLocation();
        instance = null;
    }
}
