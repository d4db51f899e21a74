/*
 * Static facade that starts, binds and stops ELNOTECService and forwards SDK calls to it.
 * startEngineWithOptions must come first: it starts and binds the service. Only when the binding
 * callback delivers the local binder is the service field set, and that field is what each running
 * check tests. The listener, the beacon scan handler and any notification activity registered too
 * early are held statically across calls, and onServiceConnected hands the handler and that
 * activity to the service. stop tears this down and reports the stop to the listener itself.
 */
package com.elnotec.sdk;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.GoogleApiAvailability;
import com.elnotec.sdk.actions.TriggerSignal;
import com.elnotec.sdk.core.EngineCore;
import com.elnotec.sdk.external.ROXConsts;
import com.elnotec.sdk.location.LocationManager;
import com.elnotec.sdk.messages.ROXEventInfo;
import com.elnotec.sdk.messages.ELNOTECAction;
import com.elnotec.sdk.messages.ELNOTECSignal;
import com.elnotec.sdk.state.LocationState;
import com.elnotec.system.ble.BleManager;
import com.elnotec.system.classes.EngineOptions;
import com.elnotec.system.classes.ELNOTECStatusCallback;
import com.elnotec.system.exceptions.GooglePlayServicesMissingException;
import com.elnotec.system.exceptions.IncorrectContextException;
import com.elnotec.system.exceptions.MissingApplicationIdException;
import com.elnotec.system.exceptions.ELNOTECEngineNotRunningException;
import com.elnotec.system.logging.ROXLog;

import java.util.HashMap;

public class ELNOTECEngine {

    /**
     * Set only by onServiceConnected and cleared on disconnect or stop. Non-null is what
     * ensureRunning, isELNOTECEngineRunning and the metadata methods treat as running.
     */
    private static ELNOTECService service;
    private static GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
    private static ELNOTECEngineListener listener;
    /**
     * Holds an activity registered before the service connected; it is forwarded and cleared on
     * connection.
     */
    private static FragmentActivity notificationActivity;
    /**
     * Kept across connections: attached to the service on each connect and detached on disconnect
     * or stop.
     */
    private static IBeaconScanHandler iBeaconScanner;
    /**
     * The Application passed to start, later used by stop to unbind.
     */
    private static Context context;

    private static ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder iBinder) {
            // Only the in-process LocalBinder is accepted; any other binder leaves the engine not
            // running and the listener uncalled.
            if (iBinder instanceof ELNOTECService.LocalBinder) {
                service = ELNOTECService.instance = ((ELNOTECService.LocalBinder) iBinder).service;
                if (service != null) {
                    // The scan handler may have been set before the connection, so it is attached
                    // now.
                    service.setIBeaconScanHandler(iBeaconScanner);
                }
                ROXLog.info("ELNOTEC Service Connected");
                ROXLog.info("ELNOTEC Service Connection, calling ELNOTECEngineListener.onELNOTECEngineStarted()");
                if (listener != null) {
                    listener.onELNOTECEngineStarted();
                }
                if (notificationActivity != null) {
                    ELNOTECService.registerNotificationActivity(notificationActivity);
                    notificationActivity = null;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            if (service != null) {
                service.setIBeaconScanHandler((IBeaconScanHandler) null);
            }
            service = null;
            ROXLog.info("ELNOTEC Service Disconnected");
            if (listener != null) {
                listener.onELNOTECEngineStopped();
            }
        }
    };

    public static void startEngineWithOptions(Context mContext, String applicationId, HashMap<String, Object> options, ELNOTECEngineListener listener) throws MissingApplicationIdException, IncorrectContextException, GooglePlayServicesMissingException {
        // Mute logging is applied before the context check, so it takes effect even if start then
        // throws; it defaults to false.
        ROXLog.muteLogging = (Boolean) new EngineOptions(options).get(ROXConsts.ENGINE_OPTIONS_MUTE_LOGGING, false);
        // Only an Application context is accepted; any other context throws
        // IncorrectContextException. Missing Play Services also throws, before the listener is
        // stored.
        if (mContext instanceof Application) {
            ROXLog.debug("ELNOTECEngine start called, if you're seeing this, we're in debug mode");
            servicesAvailable(mContext);
            ELNOTECEngine.listener = listener;
            Intent intent = new Intent(mContext, ELNOTECService.class);
            intent.putExtra("options_extra", options);
            intent.putExtra("application_id_extra", applicationId);
            // The same intent, carrying the options and the application id, is used both to start
            // and to bind. isELNOTECEngineRunning only turns true once onServiceConnected runs,
            // after this method has returned.
            mContext.startService(intent);
            context = mContext;
            // Binding also keeps the started service connected to this engine.
            ROXLog.debug("SERVICE DID BIND: " + mContext.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE));
            return;
        }
        throw new IncorrectContextException();
    }

    public static boolean isELNOTECEngineRunning() {
        boolean running = true;
        if (service == null) {
            running = false;
        }
        ROXLog.info("ELNOTEC running: " + running);
        return running;
    }

    public static void activateLocation() {
        if (service != null) {
            ELNOTECService mService = service;
            ROXLog.info("Location activate called");
            // The activated flag is set before any scanning, so a BLE scanning failure is logged
            // but still leaves location marked active.
            LocationState.activated = true;
            LocationManager.getInstance().startUpdatingLocation();
            // BLE scanning only starts on devices that support it; location updates start
            // regardless.
            if (BleManager.isSupported(mService)) {
                try {
                    BleManager.getInstance().startScanning();
                    return;
                } catch (Exception exception) {
                    ROXLog.error("activateLocation", exception);
                    return;
                }
            } else {
                return;
            }
        }
        // Without a service nothing is changed, including the activated flag.
        ROXLog.info("Activate location called, but ELNOTEC Service does not exist");
    }

    public static void deactivateLocation() {
        if (service != null) {
            ELNOTECService.deactivateLocation();
        } else {
            ROXLog.info("Activate location called, but ELNOTEC Service does not exist");
        }
    }

    public static boolean isLocationActivated() {
        // Reads the shared flag only, so it answers even when the engine is not running.
        boolean activated = LocationState.activated;
        ROXLog.info("Location is activated: " + activated);
        return activated;
    }

    public static void setAlias(String alias, ELNOTECStatusCallback callback) throws ELNOTECEngineNotRunningException {
        // Throws ELNOTECEngineNotRunningException when no service is connected.
        ensureRunning();
        ELNOTECService.setAlias(alias, callback);
    }

    public static void removeAlias(ELNOTECStatusCallback callback) throws ELNOTECEngineNotRunningException {
        ensureRunning();
        ELNOTECService.removeAlias(callback);
    }

    public static void registerNotificationActivity(FragmentActivity activity) {
        try {
            // When not running, the activity is kept and registered on connection; a later call
            // before then replaces it.
            ensureRunning();
            ELNOTECService.registerNotificationActivity(activity);
        } catch (ELNOTECEngineNotRunningException e) {
            notificationActivity = activity;
        }
    }

    public static void unregisterNotificationActivity() {
        try {
            ensureRunning();
            // Registering null removes the activity from the running service; when not running,
            // only the pending activity is cleared.
            ELNOTECService.registerNotificationActivity((FragmentActivity) null);
        } catch (ELNOTECEngineNotRunningException e) {
            notificationActivity = null;
        }
    }

    public static String getAlias() throws ELNOTECEngineNotRunningException {
        ensureRunning();
        if (service != null) {
            return ELNOTECService.getAlias();
        }
        return null;
    }

    public static void addVisitMetadata(String key, Object object) throws ELNOTECEngineNotRunningException {
        // Unlike setAlias, the metadata calls do nothing when no service is connected instead of
        // throwing.
        if (service != null) {
            ELNOTECService.addVisitMetadata(key, object);
        }
    }

    public static void addVisitMetadataHashmap(HashMap<String, Object> metadata) throws ELNOTECEngineNotRunningException {
        if (service != null) {
            ELNOTECService.addVisitMetadataHashmap(metadata);
        }
    }

    public static void addRegistrationMetadata(String key, Object metadata) throws ELNOTECEngineNotRunningException {
        if (service != null) {
            ELNOTECService.addRegistrationMetadata(key, metadata);
        }
    }

    public static void updateEngineOptions(HashMap<String, Object> options) {
        // Does nothing while not connected; a MissingApplicationIdException from the service is
        // logged rather than rethrown.
        if (service != null) {
            try {
                ELNOTECService.updateEngineOptions(options);
            } catch (MissingApplicationIdException e) {
                ROXLog.error("You've tried to update engine options but the ELNOTECEngine is not running, please use startEngine", e);
            }
        }
    }

    public static boolean registerActionResultWithEventInfo(String status, ROXEventInfo info) {
        ELNOTECAction action = info.getELNOTECAction();
        // Without an action, nothing is recorded and false is returned. Otherwise the signal's id
        // and type description become the trigger location that is recorded with the action's ids.
        if (action == null) {
            return false;
        }
        ELNOTECSignal signal = info.getELNOTECSignal();
        TriggerSignal location = new TriggerSignal(signal.getId(), signal.getTypeDescription());
        String actionId = action.getId();
        String correlationId = action.getCorrelationId();
        EngineCore.getInstance().getActionResultRecorder().recordActionResult(status, actionId, correlationId, location, true);
        return true;
    }

    public static void stop() {
        ROXLog.debug("FULL STOP OF ELNOTEC");
        // Order: release the scan handler, shut the service down, unbind, detach and stop the
        // bound instance, then clear the field and notify the listener.
        if (iBeaconScanner != null) {
            iBeaconScanner.release();
            iBeaconScanner = null;
        }
        ELNOTECService.shutdown();
        try {
            // Unbinding when not bound throws IllegalArgumentException, which is logged so stop
            // still completes.
            context.unbindService(serviceConnection);
        } catch (IllegalArgumentException e) {
            ROXLog.warn("ELNOTEC Service was not bound: " + e.getMessage());
        }
        if (service != null) {
            service.setIBeaconScanHandler((IBeaconScanHandler) null);
            service.stopSelf();
        }
        service = null;
        // The listener is told here because an intentional unbind does not trigger
        // onServiceDisconnected.
        if (listener != null) {
            listener.onELNOTECEngineStopped();
        }
    }

    private static void ensureRunning() throws ELNOTECEngineNotRunningException {
        if (service == null) {
            throw new ELNOTECEngineNotRunningException();
        }
    }

    public static void setIBeaconScanListener(IBeaconScanListener iBeaconScanListener) {
        if (iBeaconScanListener != null) {
            if (iBeaconScanner != null) {
                // The previous handler is released before being replaced; passing null only drops
                // the reference.
                iBeaconScanner.release();
            }
            // The new handler is bound to the calling thread's Looper, which Looper.myLooper()
            // returns as null on a thread without one.
            iBeaconScanner = new IBeaconScanHandler(iBeaconScanListener, Looper.myLooper());
        } else {
            iBeaconScanner = null;
        }
        // If the service is not yet connected, onServiceConnected attaches the handler later.
        if (service != null) {
            service.setIBeaconScanHandler(iBeaconScanner);
        }
    }

    public static void servicesAvailable(Context context) throws GooglePlayServicesMissingException {
        int code = apiAvailability.isGooglePlayServicesAvailable(context);
        // Zero is ConnectionResult.SUCCESS; any other availability code is logged and start is
        // aborted by the exception.
        if (code != 0) {
            ROXLog.warn("Error connecting to google play services:" + code);
            throw new GooglePlayServicesMissingException();
        }
    }

    public static String getSDKVersion() {
        return "2.0.46";
    }
}
