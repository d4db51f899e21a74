/*
 * Finishes a banner load under the controller's lock. It clears the load task, then does one of
 * three things: reports a failure, releases the custom event if the banner was destroyed
 * meanwhile, or stores the custom event and builds a show task. The show task runs outside the
 * lock. When it succeeds, its listener pings the view trackers and reports the ad as loaded;
 * otherwise it reports failed.
 */
package com.valvonex.sdk.ad;

import com.valvonex.sdk.ValvonexBanner;
import com.valvonex.sdk.ValvonexBannerListener;
import com.valvonex.sdk.customevent.CustomEventBanner;
import com.valvonex.sdk.customevent.CustomEventRegistry;
import com.valvonex.sdk.task.BannerMediatorResult;
import com.valvonex.sdk.task.ShowBannerAdTask;
import com.valvonex.sdk.task.TaskListener;
import com.valvonex.sdk.task.TaskResult;
import com.valvonex.sdk.util.Logger2;
import com.valvonex.sdk.util.UrlPinger;

/**
 * Handles the end of a banner load: a loaded custom event is shown in the banner and the banner
 * reports loaded once the custom event has shown its ad; any failure is reported as failed.
 */
public final class BannerLoadAdListener implements TaskListener<BannerMediatorResult> {

  final BannerAdController controller;
  final ValvonexBannerListener listener;

  public BannerLoadAdListener(BannerAdController controller, ValvonexBannerListener listener) {
    this.controller = controller;
    this.listener = listener;
  }

  @Override
  public void onTaskResult(TaskResult<BannerMediatorResult> taskResult) {
    final ValvonexBanner banner;
    final ShowBannerAdTask showTask;
    // The banner is read and the controller updated in one locked step, so destroy() cannot run
    // between them.
    synchronized (controller.lock) {
      banner = controller.banner;
      if (controller.loadAdTask != null) {
        controller.loadAdTask.destroy();
        controller.loadAdTask = null;
      }
      if (!taskResult.isSuccess()) {
        listener.onAdFailed(banner, taskResult.reason);
        return;
      }
      BannerMediatorResult result = taskResult.result;
      // A null banner means destroy() cleared it during the load. The custom event was never
      // stored on the controller, so destroy() could not release it, and it is released here
      // instead.
      if (banner == null) {
        // Destroyed while loading: the loaded custom event is released again.
        Logger2.debug("BannerAdController", "Unreserving custom event because banner was destroyed while loading");
        CustomEventRegistry.unregister(result.customEvent);
        result.customEvent.destroy();
        return;
      }
      controller.customEvent = (CustomEventBanner) result.customEvent;
      controller.adResult = result.config;
      showTask = new ShowBannerAdTask(controller.customEvent, banner, listener);
      controller.showAdTask = showTask;
    }

    showTask.withListener(new TaskListener<Void>() {
      @Override
      public void onTaskResult(TaskResult<Void> showResult) {
        showTask.destroy();
        if (showResult.isSuccess()) {
          // destroy() may have cleared adResult after the lock was left, in which case null is
          // passed to the pinger.
          UrlPinger.pingUrls(controller.adResult != null ? controller.adResult.viewTrackers : null);
          listener.onAdLoaded(banner);
        } else {
          listener.onAdFailed(banner, showResult.reason);
        }
      }
    });
    showTask.run();
  }
}
