/*
 * Runs a banner load as one blocking task. It checks that the banner still exists, registers a
 * circular-request token and takes a throttling permit. It then waits for the ad fetch, then waits
 * for the mediator to load a custom event, and sets the mediator's result as its own. Each failure
 * is thrown as a TaskException. While the mediator runs it is stored on the controller, so
 * destroy() can stop it.
 */
package com.valvonex.sdk.ad;

import com.valvonex.sdk.Reason;
import com.valvonex.sdk.ValvonexBanner;
import com.valvonex.sdk.ValvonexBannerListener;
import com.valvonex.sdk.customevent.CustomEventConfig;
import com.valvonex.sdk.device.TimedToken;
import com.valvonex.sdk.exception.SdkException;
import com.valvonex.sdk.task.AdFetchResult;
import com.valvonex.sdk.task.AdFetcherTask;
import com.valvonex.sdk.task.BannerAdMediatorTask;
import com.valvonex.sdk.task.BannerMediatorResult;
import com.valvonex.sdk.task.Task;
import com.valvonex.sdk.task.TaskException;
import com.valvonex.sdk.task.TaskResult;
import com.valvonex.sdk.util.AdRequestThrottler;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Loads a banner ad: fetches the ad configs for the zone and lets the mediator load the first
 * custom event that can fill it.
 */
public final class BannerLoadAdTask extends Task<BannerMediatorResult> {

  final BannerAdController controller;
  final int zoneId;
  final String requestToken;
  final Map<String, Object> localExtras;
  final ValvonexBannerListener listener;

  public BannerLoadAdTask(BannerAdController controller, String name, int zoneId, String requestToken,
                          Map<String, Object> localExtras, ValvonexBannerListener listener) {
    super(name);
    this.controller = controller;
    this.zoneId = zoneId;
    this.requestToken = requestToken;
    this.localExtras = localExtras;
    this.listener = listener;
  }

  @Override
  protected final void doWork() throws SdkException {
    ValvonexBanner banner = controller.banner;
    if (banner == null) {
      throw new TaskException(Reason.INVALID_STATE, "Cannot load ad because banner is already destroyed");
    }

    // Detect circular requests
    TimedToken token = new TimedToken(zoneId, requestToken);
    // The check and the add happen under the shared set's lock, so the test holds across all
    // banners. If an equal token is already present, the load fails as circular.
    // removeExpiredRequests takes the same lock again, which Java's reentrant monitors allow, and
    // expired tokens are pruned only after this add.
    synchronized (BannerAdController.circularRequests) {
      if (BannerAdController.circularRequests.contains(token)) {
        throw new TaskException(Reason.CIRCULAR_REQUEST, "Request failed because circular request was detected");
      } else {
        BannerAdController.circularRequests.add(token);
        BannerAdController.removeExpiredRequests();
      }
    }

    // The permit is taken after the token is registered, so a throttled load still leaves its
    // token in the set.
    if (!AdRequestThrottler.acquirePermit()) {
      throw new TaskException(Reason.THROTTLED, "Request failed due to throttling");
    }

    // Get the ad configs
    AdFetcherTask fetcherTask = new AdFetcherTask(controller.context, AdFormat.BANNER, zoneId, false);
    fetcherTask.run();
    TaskResult taskResult = fetcherTask.waitForResult();
    // The fetcher is destroyed before its result is checked, so it is released on both the success
    // and the failure path.
    fetcherTask.destroy();
    if (!taskResult.isSuccess()) {
      throw new TaskException(taskResult);
    }

    AdFetchResult fetchResult = (AdFetchResult) taskResult.result;
    if (fetchResult.bannerRefreshMillis != null) {
      banner.updateRefreshIntervalFromServer(fetchResult.bannerRefreshMillis);
    }
    List<CustomEventConfig> configs = fetchResult.customEvents;
    for (CustomEventConfig config : configs) {
      config.passbackUrl = token.key;
    }

    // Pick one to render
    Map<String, Object> params = new HashMap<>();
    // localExtras is copied into a new map, so the mediator gets an empty map rather than null
    // when no extras were given.
    if (localExtras != null) {
      params.putAll(localExtras);
    }
    BannerAdMediatorTask mediatorTask = new BannerAdMediatorTask(controller.context, controller.requestId, configs, params);
    // Storing the mediator task under the lock lets destroy() stop a running mediation. Once the
    // mediation is done, the task is cleared under the lock again.
    synchronized (controller.lock) {
      controller.mediatorTask = mediatorTask;
    }
    mediatorTask.run();
    taskResult = mediatorTask.waitForResult();
    mediatorTask.destroy();
    synchronized (controller.lock) {
      controller.mediatorTask = null;
    }
    if (!taskResult.isSuccess()) {
      throw new TaskException(taskResult);
    }

    setResult(TaskResult.success((BannerMediatorResult) taskResult.result));
  }
}
