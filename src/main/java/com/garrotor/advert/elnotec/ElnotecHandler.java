/*
 * Starts, restarts and stops a beacon/location engine through its static API, and relays its entry
 * and exit events to the ad attribution layer. start records the keyword, device id and option
 * summary, then hands this object to the engine as its listener. When the engine reports it has
 * started, the handler sets the alias and registers a broadcast receiver for engine events. reinit
 * compares new settings against the stored ones and chooses between a full restart, an in-place
 * option update, or nothing. destroy undoes both the engine start and the receiver registration.
 */
package com.garrotor.advert.elnotec;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.text.TextUtils;

import com.elnotec.sdk.ELNOTECEngine;
import com.elnotec.sdk.ELNOTECEngineListener;
import com.elnotec.sdk.actions.ActionTriggerEvent;
import com.elnotec.sdk.external.ROXConsts;
import com.elnotec.sdk.messages.ROXEventInfo;
import com.elnotec.sdk.messages.ELNOTECSignal;
import com.elnotec.sdk.regions.SignalOriginType;
import com.elnotec.system.classes.ELNOTECStatusCallback;
import com.elnotec.system.exceptions.GooglePlayServicesMissingException;
import com.elnotec.system.exceptions.IncorrectContextException;
import com.elnotec.system.exceptions.MissingApplicationIdException;
import com.garrotor.advert.AdSdkLogger;
import com.garrotor.advert.adattribution.MonitoredType;
import com.garrotor.advert.adattribution.ElnotecEventHandler;
import com.garrotor.advert.configuration.ElnotecConfig;
import com.garrotor.advert.internal.Logger;
import com.garrotor.advert.permissions.PermissionHelper;

import java.util.HashMap;

public class ElnotecHandler implements ELNOTECEngineListener {
    
    private static final String TAG = "ElnotecHandler";

    private final Context context;
    /**
     * Set only in registerEventReceiver and cleared in destroy. Holding it lets a later
     * registration or destroy unregister the same instance.
     */
    private ElnotecEventReceiver eventReceiver;
    private String partnerKeyword;
    private String deviceId;
    /**
     * Starts as "N/A", so a reinit whose config key is also "N/A" counts as unchanged. start does
     * not write this field.
     */
    private String apiKey = "N/A";
    /**
     * The string from buildConfigString, kept so reinit can detect option-only changes by plain
     * string comparison.
     */
    private String configSummary;

    public ElnotecHandler(Context context) {
        this.context = context;
    }

    /**
     * Expects start to have run first, because the change checks compare against the fields it
     * stored.
     */
    public void reinit(Application application, String partnerKeyword, String deviceId, ElnotecConfig elnotecConfig) {
        // These checks are null-safe: two nulls count as equal, and a stored null against a
        // non-null counts as changed.
        boolean partnerKeywordChanged = (this.partnerKeyword == null && partnerKeyword != null) ||
                (this.partnerKeyword != null && !this.partnerKeyword.equals(partnerKeyword));
        boolean deviceIdChanged = (this.deviceId == null && deviceId != null) ||
                (this.deviceId != null && !this.deviceId.equals(deviceId));
        if (deviceIdChanged)
            AdSdkLogger.logDebug(TAG+" - deviceIdChanged: "+deviceId);
        String newApiKey = elnotecConfig.getApiKey();
        boolean apiKeyChanged = !newApiKey.equals(this.apiKey);
        if (apiKeyChanged) {
            apiKey = newApiKey;
            AdSdkLogger.logDebug(TAG + " - apiKeyChanged: " + apiKey);
        }
        // For example, "targetingLimited: true, muteBLA: false" differs from the stored summary
        // whenever either flag flips.
        String confiString = buildConfigString(elnotecConfig);
        boolean configChanged = (configSummary == null || !configSummary.equals(confiString));
        if (configChanged) {
            configSummary = confiString;
            AdSdkLogger.logDebug(TAG + " - configChanged: " + configSummary);
        }

        // The key, keyword and alias are fixed when the engine starts, so a change to any of them
        // forces stop plus start. The options alone can be pushed to the running engine.
        if (apiKeyChanged || partnerKeywordChanged || deviceIdChanged) {
            // engine must be reinited...
            stopEngine();
            start(application, partnerKeyword, deviceId, elnotecConfig);
            AdSdkLogger.logDebug(TAG+" - Reinit Elnotec on partner keyword change.");
        } else if (configChanged){
            // only engine options is changed
            HashMap<String, Object> engineOptionsHashMap = buildEngineOptions(elnotecConfig);
            ELNOTECEngine.updateEngineOptions(engineOptionsHashMap);
            AdSdkLogger.logDebug(TAG+" - Update Elnotec options on config changed.");
        } else {
            AdSdkLogger.logDebug(TAG + " - Reinit of Elnotec not needed.");
        }
    }

    private String buildConfigString(ElnotecConfig elnotecConfig) {
        return "targetingLimited: "+ elnotecConfig.isTargetingLimited()+
                ", muteBLA: "+elnotecConfig.isMuteBluetoothAlert();
    }

    /**
     * Every engine exception is caught and logged, so a failed start leaves the engine off without
     * throwing. In that case onELNOTECEngineStarted never fires and no receiver is registered.
     */
    public void start(Application application, String partnerKeyword, String deviceId, ElnotecConfig elnotecConfig) {
        this.partnerKeyword = partnerKeyword;
        this.deviceId = deviceId;
        configSummary = buildConfigString(elnotecConfig);

        AdSdkLogger.logDebug(TAG+" - start with - partnerKeyword: "+this.partnerKeyword+
                ", deviceId: "+this.deviceId+", config: "+configSummary);

        String apiKey = elnotecConfig.getApiKey();
        // When no key is configured, one is built from the keyword and the package name. For
        // example, a null keyword with package "a.b" gives "-a.b".
        if ("N/A".equals(apiKey))
            apiKey = (this.partnerKeyword == null ? "" : this.partnerKeyword)  + "-" + application.getPackageName();
        AdSdkLogger.logDebug(TAG + " - API Key: " + apiKey);

        try {
            HashMap<String, Object> engineOptionsHashMap = buildEngineOptions(elnotecConfig);
            ELNOTECEngine.startEngineWithOptions(application, apiKey, engineOptionsHashMap, this);
        } catch (MissingApplicationIdException ex) {
            Logger.logError(TAG + " - Missing Application ID!");
        } catch (IncorrectContextException ex) {
            Logger.logError(TAG + " - Incorrect context passed!");
        } catch (GooglePlayServicesMissingException ex) {
            Logger.logError(TAG + " - Google Play services missing!");
        } catch (Exception ex) {
            Logger.logError(TAG + " - e: " + ex.getMessage());
        }
    }

    /**
     * Checks that the engine is running first, so calling this twice, or before any start, only
     * logs.
     */
    private void stopEngine() {
        if (ELNOTECEngine.isELNOTECEngineRunning())
            ELNOTECEngine.stop();
        AdSdkLogger.logDebug("Elnotec stop!");
    }

    /**
     * Needed because buildEngineOptions may start the engine with location off. This turns
     * location on later, only while the engine is running and location is not already active.
     */
    public void activateLocation() {
        if (ELNOTECEngine.isELNOTECEngineRunning() && !ELNOTECEngine.isLocationActivated()) {
            AdSdkLogger.logDebug(TAG + " - activate location");

            ELNOTECEngine.activateLocation();
        }
    }

    /**
     * Nulls the receiver after unregistering it, so a second destroy does not unregister it again.
     */
    public void destroy() {
        stopEngine();
        if (eventReceiver != null) {
            context.unregisterReceiver(eventReceiver);
            eventReceiver = null;
        }
    }

    private HashMap<String, Object> buildEngineOptions(ElnotecConfig elnotecConfig) {
        HashMap<String, Object> engineOptionsHashMap = new HashMap<>();
        engineOptionsHashMap.put(ROXConsts.ENGINE_OPTIONS_MUTE_BLUETOOTH_OFF_ALERT,elnotecConfig.isMuteBluetoothAlert());
        engineOptionsHashMap.put(ROXConsts.ENGINE_OPTIONS_START_LIMIT_AD_TARGETING,elnotecConfig.isTargetingLimited());
        // Location starts deactivated whenever the fine-location permission is missing at build
        // time. It stays off until activateLocation is called.
        engineOptionsHashMap.put(ROXConsts.ENGINE_OPTIONS_START_LOCATION_DEACTIVATED, !PermissionHelper.hasFINEPermission(context));
        return engineOptionsHashMap;
    }

    private void registerEventReceiver(Context ctx) {
        // Removes any earlier receiver first, so repeated engine-start callbacks never leave two
        // receivers delivering each event twice.
        if (eventReceiver != null)
            ctx.unregisterReceiver(eventReceiver);
        eventReceiver = new ElnotecEventReceiver(this);
        IntentFilter intentFilter = new IntentFilter("com.elnotec.sdk.elnotec_event");
        // From API 33 onward the receiver is registered as not exported, so only broadcasts from
        // this app reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            ctx.registerReceiver(eventReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        else
            ctx.registerReceiver(eventReceiver, intentFilter);
    }

    @Override
    public void onELNOTECEngineStarted() {
        AdSdkLogger.logDebug("Elnotec engine started!");

        // Runs on every engine start, including the restarts triggered by reinit.
        ElnotecEventHandler.reportStartEvent(context);

        try {
            // A null device id is sent as an empty alias. A failure, whether thrown or reported
            // through the callback, is only logged and does not stop the receiver registration
            // below.
            ELNOTECEngine.setAlias(deviceId != null ? deviceId : "", new ELNOTECStatusCallback() {
                @Override
                public void onSuccess(String id) {
                    AdSdkLogger.logDebug(TAG+" - set alias success: "+id);
                }
                @Override
                public void onFailure(String message) {
                    Logger.logWarning("ElnotecHandler - set alias failure!");
                    AdSdkLogger.logDebug(TAG+" - set alias failure: "+message);
                }
            });
        } catch (Exception e) {
            Logger.logWarning(TAG+" - set alias failure: "+e.getMessage());
        }

        registerEventReceiver(context);
    }

    @Override
    public void onELNOTECEngineStopped() {
        AdSdkLogger.logDebug("Elnotec engine stopped!");

        // Paired with reportStartEvent, so each stop, including the one inside a reinit restart,
        // closes the current session report.
        ElnotecEventHandler.reportEndEvent(context);
    }

    /**
     * GEOFENCE maps to REGION, and any origin type without a case here becomes UNKNOWN.
     */
    private MonitoredType toMonitoredType(SignalOriginType signalOriginType) {
        switch (signalOriginType) {
            case BEACON: return MonitoredType.BEACON;
            case PLACE: return MonitoredType.PLACE;
            case WIFI: return MonitoredType.WIFI;
            case GEOFENCE: return MonitoredType.REGION;
            default: return MonitoredType.UNKNOWN;
        }
    }

    /**
     * A static nested class that holds the handler explicitly, used only to reach toMonitoredType.
     */
    static class ElnotecEventReceiver extends BroadcastReceiver {
        final ElnotecHandler handler;

        ElnotecEventReceiver(ElnotecHandler handler) {
            this.handler = handler;
        }

        @Override
        public void onReceive(Context ctx, Intent intent) {
            // A missing extra, action or signal causes a NullPointerException here. It is caught
            // below and logged, so a bad broadcast is dropped.
            try {
                ROXEventInfo elnotecEventData = (ROXEventInfo) intent.getSerializableExtra("rox_event_data");
                ELNOTECSignal signal = elnotecEventData.getELNOTECSignal();
                ActionTriggerEvent triggerEvent = elnotecEventData.getELNOTECAction().getTriggerEvent();

                // Signals with an empty or null name are logged but never reported, for both entry
                // and exit.
                boolean reported = !TextUtils.isEmpty(signal.getName());

                // Trigger events other than ENTRY and EXIT fall through and are ignored.
                if (triggerEvent == ActionTriggerEvent.ENTRY) {
                    AdSdkLogger.logDebug(TAG+" - enter, name: "+signal.getName() +", type: "+signal.getType());

                    if (reported)
                        ElnotecEventHandler.reportEnterEvent(ctx, signal.getId(), signal.getName(), elnotecEventData.getEventLocation(), handler.toMonitoredType(signal.getType()));
                    else
                        AdSdkLogger.logDebug(TAG+" - event not reported, signal name is empty!");
                }
                else if (triggerEvent == ActionTriggerEvent.EXIT) {
                    AdSdkLogger.logDebug(TAG+" - exit, name: "+signal.getName() +", type: "+signal.getType());

                    if (reported)
                        ElnotecEventHandler.reportExitEvent(ctx, signal.getId(), signal.getName(), elnotecEventData.getEventLocation(), handler.toMonitoredType(signal.getType()));
                    else
                        AdSdkLogger.logDebug(TAG+" - event not reported, signal name is empty!");
                }
            } catch (Exception e) {
                Logger.logError("Elnotec Receiver: "+e.getMessage());
            }
        }
    }
}
