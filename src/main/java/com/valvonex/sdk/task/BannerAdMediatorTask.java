/*
 * Tries a list of ad configs in order until one custom event loads a banner. For each config it
 * creates the custom event, reserves it in CustomEventRegistry, then runs an inner Task that calls
 * loadBannerAd and waits on the load listener, bounded by the config's own timeout. The first load
 * that succeeds becomes the result. A failed load is destroyed and unreserved, and the next config
 * is tried. When the list runs out, the result is NO_FILL.
 */
package com.valvonex.sdk.task;

import android.content.Context;

import com.valvonex.sdk.Reason;
import com.valvonex.sdk.ValvonexSdk;
import com.valvonex.sdk.ad.AdFormat;
import com.valvonex.sdk.customevent.CustomEventBanner;
import com.valvonex.sdk.customevent.CustomEventConfig;
import com.valvonex.sdk.customevent.CustomEventFactory;
import com.valvonex.sdk.customevent.CustomEventLoadListener;
import com.valvonex.sdk.customevent.CustomEventRegistry;
import com.valvonex.sdk.util.Logger2;
import com.valvonex.sdk.util.SdkConfig;
import com.valvonex.sdk.util.UrlPinger;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class BannerAdMediatorTask extends Task<BannerMediatorResult> {

  Context context;
  /**
   * This is the caller's map, and each load attempt writes the request id and ad size into it.
   */
  Map<String, Object> customParams = new HashMap<>();
  String requestId;
  private List<CustomEventConfig> ads = new ArrayList<>();

  public BannerAdMediatorTask(
      Context context,
      String requestId,
      final List<CustomEventConfig> ads,
      final Map<String, Object> customParams) {

    super("BannerAdMediatorTask");
    this.context = context;
    this.requestId = requestId;
    this.ads = ads;
    this.customParams = customParams;
    withTimeout(SdkConfig.getMediateAdTimeout());
  }

  @Override
  protected final void doWork() throws TaskException {

    // Each config is appended before it is tried, so a success carries every config attempted up
    // to the winner. For example, with three configs where the second loads, the list holds the
    // first two.
    List<CustomEventConfig> customEventsList = new ArrayList<>();
    for (final CustomEventConfig config : ads) {
      customEventsList.add(config);

      // Configs without a renderer config need the mediation adapters, so they are skipped until
      // the adapters are initialized.
      if (config.rendererConfig == null && !ValvonexSdk.getAdaptersInitialized()) {
        Logger2.info(
            "BannerAdMediatorTask",
            "Cannot load mediated ad because adapters have not been initialized.  Trying next ad.");
        continue;
      }

      CustomEventBanner customEventObj = null;
      Object customEvent;
      try {
        customEvent = CustomEventFactory.createCustomEvent(config, AdFormat.BANNER);
        // The cast comes before the null check because a null casts without error. A type that is
        // not a banner throws ClassCastException, which is handled below.
        customEventObj = (CustomEventBanner) customEvent;

        if (customEvent == null) {
          Logger2.error(
              "BannerAdMediatorTask",
              "Cannot load ad because custom event did not return an instance.  Trying next ad.");
          continue;
        }

        Logger2.debug("BannerAdMediatorTask", "Found custom event class " + customEvent.getClass().getName());

        // A false return means the instance is already reserved by another request, so it is not
        // used.
        if (!CustomEventRegistry.register(customEventObj)) {
          Logger2.info("BannerAdMediatorTask", "Custom event already reserved.  Trying next ad.");
          continue;
        }

        Logger2.debug(
            "BannerAdMediatorTask", "Reserved custom event for " + requestId + " in preparation to load custom event");

        final CustomEventBanner finalCustomEventObj = customEventObj;

        Task<Void> customEventLoaderTask =
            new Task<Void>("BannerAdMediatorTask_customEventLoaderTask") {
              private CustomEventLoadListener loadListener = null;

              @Override
              protected final void doWork() throws TaskException {

                loadListener =
                    new CustomEventLoadListener() {
                      @Override
                      public void onAdLoaded() {
                        Logger2.debug("BannerAdMediatorTask", "Custom event onAdLoaded() called");
                        setResult(TaskResult.success(null));
                      }

                      @Override
                      public void onAdFailedToLoad(final Reason reason) {
                        Logger2.debug(
                            "BannerAdMediatorTask",
                            "Custom event onAdFailedToLoad() called " + "with reason: " + reason);
                        setResult(
                            TaskResult.failure(reason, "Custom event failed to load ad"));
                      }
                    };
                // These keys overwrite the previous attempt's values in the shared map before each
                // load.
                customParams.put("valvonexRequestId", requestId);
                customParams.put("valvonexAdWidth", config.width);
                customParams.put("valvonexAdHeight", config.height);

                // Trackers fire before the load starts, so they fire once per attempt whether or
                // not the ad loads.
                UrlPinger.pingUrls(config.impressionTrackers);

                try {
                  finalCustomEventObj.loadBannerAd(
                      context,
                      loadListener,
                      config.data,
                      customParams,
                      config.passbackUrl);
                } catch (Exception e) {
                  // An exception thrown synchronously by loadBannerAd counts as a failed load.
                  setResult(TaskResult.failure(Reason.CUSTOM_EVENT_ERROR, "Exception calling loadAd() on custom event: " + e.toString()));
                }
              }

              @Override
              public void doDestroy() {
                super.doDestroy();
                loadListener = null;
              }
            };

        // When the per-config timeout fires, a TIMED_OUT result ends the wait below.
        customEventLoaderTask.withTimeout(config.timeoutMillis);
        customEventLoaderTask.run();

        TaskResult<Void> customEventLoaderResult = customEventLoaderTask.waitForResult();
        customEventLoaderTask.destroy();

        // Publishing success and returning leaves the winning custom event reserved for the
        // caller.
        if (customEventLoaderResult.isSuccess()) {
          setResult(
              TaskResult.success(
                  new BannerMediatorResult(
                      customEventObj, config, customEventsList)));
          return;
        } else {
          Logger2.debug("BannerAdMediatorTask", "Destroying custom event for " + requestId + " because it failed to load");
          if (customEventObj != null) {
            customEventObj.destroy();
          }
          Logger2.debug(
              "BannerAdMediatorTask",
              "Unreserving custom event for " + requestId + " because it failed to load");
          CustomEventRegistry.unregister(customEventObj);

          // Throwing hands control to the catch blocks below. The general Exception handler logs
          // it, unregisters again and moves on to the next config.
          throw new TaskException(
              customEventLoaderResult.reason, customEventLoaderResult.message);
        }
      } catch (ClassNotFoundException cnfe) {
        Logger2.error(
            "BannerAdMediatorTask",
            "Cannot load ad because custom event class "
                + config.className
                + " cannot be found.  Trying next ad.");
        continue;
      } catch (NoSuchMethodException nsme) {
        Logger2.error(
            "BannerAdMediatorTask",
            "Cannot load ad because custom event does not implement getInstance()."
                + "  Trying next ad.");
        continue;
      } catch (InvocationTargetException ite) {
        Logger2.error(
            "BannerAdMediatorTask",
            "Cannot load ad because getInstance() in custom event threw exception."
                + "  Trying next ad.");
        continue;
      } catch (IllegalAccessException iae) {
        Logger2.error(
            "BannerAdMediatorTask",
            "Cannot load ad because getInstance() threw IllegalAccessException.  "
                + "Trying next ad.");
        continue;
      } catch (ClassCastException cce) {
        Logger2.error(
            "BannerAdMediatorTask",
            "Cannot load ad because custom event claas "
                + "does not implement CustomEventBanner.  Trying next ad.");
        continue;
      } catch (Exception e) {
        Logger2.error(
            "BannerAdMediatorTask",
            "Cannot load ad because an exception occurred: " + e.toString() + ".  Trying next ad.");
        CustomEventRegistry.unregister(customEventObj);
        continue;
      }
    }
    // Reached only when every config was skipped or failed. If the mediate timeout already fired,
    // this result is ignored because only the first result is kept.
    setResult(
        TaskResult.failure(Reason.NO_FILL, "None of the ads in ad list was able to load"));
  }

  @Override
  public final void doDestroy() {
    // Drops the context and config list so the task no longer holds them after destroy.
    context = null;
    ads = null;
  }
}
