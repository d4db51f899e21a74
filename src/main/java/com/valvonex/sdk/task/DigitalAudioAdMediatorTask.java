package com.valvonex.sdk.task;

import android.content.Context;

import com.valvonex.sdk.Reason;
import com.valvonex.sdk.ad.AdFormat;
import com.valvonex.sdk.customevent.CustomEventConfig;
import com.valvonex.sdk.customevent.CustomEventFactory;
import com.valvonex.sdk.customevent.CustomEventLoadListener;
import com.valvonex.sdk.customevent.CustomEventRegistry;
import com.valvonex.sdk.customevent.DigitalAudioCustomEvent;
import com.valvonex.sdk.util.Logger2;
import com.valvonex.sdk.util.UrlPinger;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Mediates digital audio ads. Given a list of CustomEventConfig, it tries to instantiate a custom event object
 * and have the custom event load an ad. It returns as soon as it is able to successfully load the ad.
 * If no ads can load, it returns a failed TaskResult.
 */
public final class DigitalAudioAdMediatorTask extends Task<BannerMediatorResult> {

    private static final String TAG = "DigitalAudioAdMediatorTask";

    Context context;
    String requestId;
    private List<CustomEventConfig> adList;
    Map<String, Object> params;

    /**
     * Takes the list and params map as given, so later changes by the caller are visible here and
     * the "valvonexRequestId" entry written during loading lands in the caller's map. The whole
     * mediation is bounded by the SDK mediate-ad timeout, separate from each ad's own load
     * timeout.
     */
    public DigitalAudioAdMediatorTask(Context context, String requestId, List<CustomEventConfig> adList, Map<String, Object> sdkParams) {
        super(TAG);
        this.adList = new ArrayList<>();
        this.params = new HashMap<>();
        this.context = context;
        this.requestId = requestId;
        this.adList = adList;
        this.params = sdkParams;
        withTimeout(com.valvonex.sdk.util.SdkConfig.getMediateAdTimeout());
    }

    @Override
    protected final void doWork() throws TaskException {
        // Every config tried is added before its attempt, so the list in a successful result also
        // holds the winning config as its last entry.
        List<CustomEventConfig> missedOpportunityList = new ArrayList<>();
        // Ads are tried strictly in list order, one at a time. The next ad starts only after the
        // previous loader task has produced a result or timed out.
        for (CustomEventConfig nextConfig : adList) {
            missedOpportunityList.add(nextConfig);
            DigitalAudioCustomEvent customEvent = null;
            try {
                customEvent = (DigitalAudioCustomEvent) CustomEventFactory.createCustomEvent(nextConfig, AdFormat.DIGITAL_AUDIO);
                if (customEvent == null) {
                    Logger2.error(TAG, "Cannot load ad because custom event did not return an instance.  Trying next ad.");
                    continue;
                }

                Logger2.info(TAG, "Found custom event class " + customEvent.getClass().getName());

                // Reserve the custom event; skip it if it is already reserved.
                boolean reserved = CustomEventRegistry.register(customEvent);
                // A custom event that another request has already reserved is skipped without
                // being loaded or destroyed, because this request does not own it.
                if (!reserved) {
                    Logger2.warn(TAG, "Custom event already reserved.  Trying next ad.");
                    continue;
                }

                Logger2.info(TAG, "Reserved custom event for " + requestId + " in preparation to load custom event");
                final DigitalAudioCustomEvent finalCustomEvent = customEvent;
                final CustomEventConfig finalConfig = nextConfig;
                // Create a task to load the ad
                Task<Void> loaderTask = new Task<Void>("DigitalAudioAdMediatorTask_customEventLoaderTask") {
                    // The listener callbacks set the loader task's result. Whichever of
                    // onAdLoaded, onAdFailedToLoad or the catch below sets it first ends the wait
                    // in the mediator.
                    @Override
                    protected final void doWork() throws TaskException {
                        CustomEventLoadListener listener = new CustomEventLoadListener() {
                            @Override
                            public final void onAdLoaded() {
                                Logger2.info(TAG, "Custom event onAdLoaded() called");
                                setResult(TaskResult.<Void>success(null));
                            }

                            @Override
                            public final void onAdFailedToLoad(Reason reason) {
                                Logger2.info(TAG, "Custom event onAdFailedToLoad() called with reason: " + reason);
                                setResult(TaskResult.<Void>failure(reason, "Custom event failed to load ad"));
                            }
                        };

                        // The request id goes into the shared params map before loading, so the
                        // custom event can read it.
                        params.put("valvonexRequestId", requestId);
                        // Before loading the ad, ping the impression trackers
                        UrlPinger.pingUrls(finalConfig.impressionTrackers);
                        // Impression trackers are pinged before the load is attempted, so they
                        // fire even when this ad then fails to load.
                        try {
                            // Attempt to load the ad
                            finalCustomEvent.loadDigitalAudioAd(context, listener, finalConfig.data, params, finalConfig.passbackUrl);
                        } catch (Exception e) {
                            // A synchronous throw from the custom event counts as a load failure
                            // for this ad only.
                            setResult(TaskResult.<Void>failure(Reason.CUSTOM_EVENT_ERROR, "Exception calling loadAd() on custom event: " + e.toString()));
                        }
                    }
                };

                // Set load task timeout from the ad config
                loaderTask.withTimeout(finalConfig.timeoutMillis);

                // Start the task and wait for a result
                loaderTask.run();
                // This blocks until a listener callback, an exception or the per-ad timeout from
                // the config gives a result.
                TaskResult<Void> taskResult = loaderTask.waitForResult();

                // Destroy the loader task
                loaderTask.destroy();

                // If the task succeeded, return the mediated result
                if (taskResult.isSuccess()) {
                    // The reserved custom event is handed to the result still registered. Whoever
                    // receives the result takes over ownership of it.
                    setResult(TaskResult.<BannerMediatorResult>success(
                            new BannerMediatorResult(customEvent, finalConfig, missedOpportunityList)
                    ));
                    return;
                }

                // Unreserve the custom event and try the next ad
                Logger2.info(TAG, "Destroying custom event for " + requestId + " because it failed to load");
                // A failed event is destroyed before it is unregistered, so nothing else can
                // reserve it while it is being torn down.
                if (customEvent != null) customEvent.destroy();
                Logger2.info(TAG, "Unreserving custom event for " + requestId + " because it failed to load");
                CustomEventRegistry.unregister(customEvent);
                // This exception is caught by the generic catch below. That catch unregisters the
                // event again and the loop goes on to the next ad, so a single failure does not
                // end mediation.
                throw new TaskException(taskResult.reason, taskResult.message);
            } catch (ClassNotFoundException e) {
                // The reflection failures from the factory each skip only this ad. No reservation
                // exists yet at this point, so there is nothing to release.
                Logger2.error(TAG, "Cannot load ad because custom event class " + nextConfig.className + " cannot be found.  Trying next ad.");
            } catch (NoSuchMethodException e) {
                Logger2.error(TAG, "Cannot load ad because custom event does not implement getInstance().  Trying next ad.");
            } catch (InvocationTargetException e) {
                Logger2.error(TAG, "Cannot load ad because getInstance() in custom event threw exception.  Trying next ad.");
            } catch (IllegalAccessException e) {
                Logger2.error(TAG, "Cannot load ad because getInstance() threw IllegalAccessException.  Trying next ad.");
            } catch (ClassCastException e) {
                Logger2.error(TAG, "Cannot load ad because custom event claas does not implement CustomEventDigitalAudio.  Trying next ad.");
            } catch (Exception e) {
                Logger2.error(TAG, "Cannot load ad because an exception occurred: " + e.toString() + ".  Trying next ad.");
                // customEvent may still be null here if the factory itself threw.
                CustomEventRegistry.unregister(customEvent);
            }
        }
        // If we reach this point it means that we were not able to get an ad to load.
        setResult(TaskResult.<BannerMediatorResult>failure(
                Reason.NO_FILL,
                "None of the ads in ad list was able to load"
        ));
    }

    /**
     * The params map and request id are not cleared here.
     */
    @Override
    public final void doDestroy() {
        adList = null;
        context = null;
    }
}
