package com.valvonex.sdk.ad;

import com.valvonex.sdk.Reason;
import com.valvonex.sdk.exception.SdkException;
import com.valvonex.sdk.customevent.CustomEventConfig;
import com.valvonex.sdk.customevent.CustomEventInterstitial;
import com.valvonex.sdk.device.TimedToken;
import com.valvonex.sdk.task.AdFetchResult;
import com.valvonex.sdk.task.AdFetcherTask;
import com.valvonex.sdk.task.BannerMediatorResult;
import com.valvonex.sdk.task.InterstitialAdMediatorTask;
import com.valvonex.sdk.task.Task;
import com.valvonex.sdk.task.TaskException;
import com.valvonex.sdk.task.TaskResult;
import com.valvonex.sdk.util.AdRequestThrottler;
import com.valvonex.sdk.util.Logger2;
import com.valvonex.sdk.util.RingBuffer;
import com.valvonex.sdk.util.SdkConfig;

import java.util.List;
import java.util.Map;

/**
 * Loads an interstitial ad: fetches the ad configs, lets the mediator pick one to render
 * and caches an unused house ad for later requests.
 */

final class InterstitialAdLoadTask extends Task<CustomEventInterstitial> {

  final int zoneId;
  final String key;
  final Map params;
  final InterstitialAdController controller;

  public InterstitialAdLoadTask(InterstitialAdController controller, String placementId, int zoneId, String key, Map params) {
    super(placementId);
    this.controller = controller;
    this.zoneId = zoneId;
    this.key = key;
    this.params = params;
  }

  @Override
  public final void doWork() throws SdkException {
    //change the state of the ad controller
    controller.stateMachine.markLoadAttempted();

    // Detect circular requests
    TimedToken token = new TimedToken(zoneId, key);
    // The token is added before throttling and fetching and is not removed when the load ends, so
    // it blocks repeats only until it times out.
    synchronized (controller.circularRequests) {
      if (controller.circularRequests.contains(token)) {
        throw new TaskException(Reason.CIRCULAR_REQUEST, "Request failed because circular request was detected");
      } else {
        controller.circularRequests.add(token);
        // expired requests are removed from this list
        controller.removeExpiredRequests();
      }
    }

    if (!AdRequestThrottler.acquirePermit()) {
      throw new TaskException(Reason.THROTTLED, "Request failed due to throttling");
    }

    // See if a cached house ad exists
    CustomEventConfig houseAd = controller.getCachedHouseAd(zoneId);

    // Get the ad configs
    AdFetcherTask fetcherTask = new AdFetcherTask(controller.context, AdFormat.INTERSTITIAL, zoneId, houseAd != null);
    fetcherTask.run();
    TaskResult taskResult = fetcherTask.waitForResult();
    // The fetcher is destroyed before its result is checked, so it is released on failure as well.
    fetcherTask.destroy();
    if (!taskResult.isSuccess()) {
      throw new TaskException(taskResult);
    }

    //fetch successful - update the cache expiry time
    AdFetchResult result = (AdFetchResult) taskResult.result;
    List<CustomEventConfig> configs = result.customEvents;
    for (CustomEventConfig config : configs) {
      config.passbackUrl = token.key;
      // This stamps the cache expiry time. For example, a fetch at time 1000 with a cache duration
      // of 600000 gives loadTime 601000.
      config.loadTime = System.currentTimeMillis() + SdkConfig.getMaxAdCacheTime();
    }

    //append the cached house ad at the end
    if (houseAd != null) {
      Logger2.debug("InterstitialAdController", "Appending cached house ad to the end of ad list");
      houseAd.passbackUrl = token.key;
      // The cached ad goes last, so the mediator tries it only after every freshly fetched config.
      configs.add(houseAd);
    }

    // Pick one to render
    InterstitialAdMediatorTask mediatorTask = new InterstitialAdMediatorTask(controller.context, controller.placementId, configs, params);
    controller.loadTask = mediatorTask;
    mediatorTask.run();
    taskResult = mediatorTask.waitForResult();
    mediatorTask.destroy();
    if (!taskResult.isSuccess()) {
      throw new TaskException(taskResult);
    }

    //update status
    BannerMediatorResult adResult = (BannerMediatorResult) taskResult.result;
    controller.adResult = adResult.config;

    //caching of house ad for interstitials is as follows.
    //Get all the unused configs (beyond the configs used up for loading up an ad). Pick the first one that is a house ad.

    //first remove all the configs used by the render task.
    for (CustomEventConfig config : adResult.customEvents) {
      // After this loop, configs holds only the entries the mediator did not use.
      configs.remove(config);
    }

    //examine the leftover configs for a house ad to cache away
    for (CustomEventConfig config : configs) {
      // Only the first unused VALVONEX config is cached, because of the break below.
      if (AdSource.VALVONEX.equals(config.rendererConfig)) {
        // This locks the shared houseAdCache map rather than the local list.
        synchronized (controller.houseAdCache) {
          Logger2.debug("InterstitialAdController", "Caching unused house ad");
          if (controller.houseAdCache.get(zoneId) == null) {
            controller.houseAdCache.put(zoneId, new RingBuffer<CustomEventConfig>(SdkConfig.getMaxPoolSize()));
          }
          controller.houseAdCache.get(zoneId).offer(config);
          Logger2.debug("InterstitialAdController", "Number of cached ads: " + controller.houseAdCache.get(zoneId).size());
          break;
        }
      }
    }

    // The mediator's custom event is cast here, so it must be a CustomEventInterstitial.
    setResult(TaskResult.success((CustomEventInterstitial) adResult.customEvent));
  }
}
