/*
 * Runs the load as two blocking steps on the task's own thread: an ad fetch for the zone, then
 * mediation over the custom events the fetch returned. The state check and the throttle permit
 * come before any fetch. Each sub-task is run, waited on and destroyed before its result is
 * checked. A failed step is thrown as a TaskException built from that sub-task's result, and a
 * successful mediation becomes this task's result for the load listener.
 */
package com.valvonex.sdk.ad;

import com.valvonex.sdk.Reason;
import com.valvonex.sdk.customevent.CustomEventConfig;
import com.valvonex.sdk.exception.SdkException;
import com.valvonex.sdk.task.AdFetchResult;
import com.valvonex.sdk.task.AdFetcherTask;
import com.valvonex.sdk.task.BannerMediatorResult;
import com.valvonex.sdk.task.DigitalAudioAdMediatorTask;
import com.valvonex.sdk.task.Task;
import com.valvonex.sdk.task.TaskException;
import com.valvonex.sdk.task.TaskResult;
import com.valvonex.sdk.util.AdRequestThrottler;

import java.util.HashMap;
import java.util.Map;

/**
 * Loads a digital audio ad: fetches the ad configs for the zone and lets the mediator load the
 * first custom event that can fill it.
 */
public final class DigitalAudioLoadAdTask extends Task<BannerMediatorResult> {

    final DigitalAudioAdController controller;
    final int zoneId;
    final Map<String, Object> localExtras;

    public DigitalAudioLoadAdTask(DigitalAudioAdController controller, String name, int zoneId, Map<String, Object> localExtras) {
        super(name);
        this.controller = controller;
        this.zoneId = zoneId;
        this.localExtras = localExtras;
    }

    @Override
    protected final void doWork() throws SdkException {
        // The flag is set before throttling, so a throttled or failed load still uses up the
        // single attempt allowed on this ad.
        if (!controller.adState.markLoadAttempted()) {
            throw new TaskException(Reason.INVALID_STATE, "Load has already been attempted on ad");
        }

        if (!AdRequestThrottler.acquirePermit()) {
            throw new TaskException(Reason.THROTTLED, "Request failed due to throttling");
        }

        AdFetcherTask fetcherTask = new AdFetcherTask(controller.context, AdFormat.DIGITAL_AUDIO, zoneId, false);
        fetcherTask.run();
        // waitForResult blocks this thread until the fetch ends.
        TaskResult taskResult = fetcherTask.waitForResult();
        // Destroyed before the success check, so the fetcher is released on both paths.
        fetcherTask.destroy();
        if (!taskResult.isSuccess()) {
            throw new TaskException(taskResult);
        }

        // A new map is handed to the mediator, so the caller's localExtras is never passed on
        // itself; a null localExtras gives an empty map.
        Map<String, Object> params = new HashMap<>();
        if (localExtras != null) {
            params.putAll(localExtras);
        }
        DigitalAudioAdMediatorTask mediatorTask = new DigitalAudioAdMediatorTask(controller.context, controller.requestId,
                ((AdFetchResult) taskResult.result).customEvents, params);
        mediatorTask.run();
        taskResult = mediatorTask.waitForResult();
        mediatorTask.destroy();
        if (!taskResult.isSuccess()) {
            throw new TaskException(taskResult);
        }

        // The mediator's result, which carries the chosen custom event and its config, becomes
        // this task's success value.
        setResult(TaskResult.success((BannerMediatorResult) taskResult.result));
    }
}
