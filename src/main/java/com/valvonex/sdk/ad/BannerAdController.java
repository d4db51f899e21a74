package com.valvonex.sdk.ad;

import android.content.Context;

import com.valvonex.sdk.ValvonexBanner;
import com.valvonex.sdk.customevent.CustomEventBanner;
import com.valvonex.sdk.customevent.CustomEventConfig;
import com.valvonex.sdk.customevent.CustomEventRegistry;
import com.valvonex.sdk.device.TimedToken;
import com.valvonex.sdk.task.BannerAdMediatorTask;
import com.valvonex.sdk.task.ShowBannerAdTask;
import com.valvonex.sdk.util.Logger2;
import com.valvonex.sdk.util.SdkConfig;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Holds one banner's load and show state; {@link BannerLoadAdTask} and {@link BannerLoadAdListener}
 * read and write its fields directly.
 */
public final class BannerAdController {

  public ValvonexBanner banner;
  public Context context;
  public String requestId;
  public BannerLoadAdTask loadAdTask = null;
  public CustomEventBanner customEvent = null;
  public ShowBannerAdTask showAdTask = null;
  /**
   * Guards the public fields shared with the load task and the load listener.
   */
  public final Object lock = new Object();

  CustomEventConfig adResult = null;

  // Mediator task of the current load, destroyed with the controller
  BannerAdMediatorTask mediatorTask = null;

  /**
   * Tokens of loads in progress, shared by every banner; a second load with an equal token fails
   * as a circular request until the token expires.
   */
  static final Set<TimedToken> circularRequests = new HashSet<TimedToken>();

  public BannerAdController(ValvonexBanner banner, String requestId) {
    this.banner = banner;
    this.context = banner.getContext();
    this.requestId = requestId;
  }

  /**
   * Removes all timed out requests from the set of circular requests.
   */
  static void removeExpiredRequests() {
    // Also called while BannerLoadAdTask already holds this monitor; the lock is reentrant, so
    // this does not deadlock.
    synchronized (circularRequests) {
      long loadAdTimeout = SdkConfig.getLoadAdTimeout();
      Iterator<TimedToken> iterator = circularRequests.iterator();
      while (iterator.hasNext()) {
        if (iterator.next().isExpired(loadAdTimeout)) {
          // Removal goes through the iterator to avoid ConcurrentModificationException.
          iterator.remove();
        }
      }
    }
  }

  /**
   * Stops the load and show tasks and releases the custom event.
   */
  public void destroy() {
    // Tasks are stopped before the custom event is released.
    synchronized (lock) {
      if (loadAdTask != null) {
        loadAdTask.destroy();
        loadAdTask = null;
      }
      if (mediatorTask != null) {
        mediatorTask.destroy();
        mediatorTask = null;
      }
      if (showAdTask != null) {
        showAdTask.destroy();
        showAdTask = null;
      }
      if (customEvent != null) {
        Logger2.debug("BannerAdController", "Unreserving custom event for " + requestId + " because ad controller is being destroyed");
        // This runs before destroy(), so the custom event is unregistered even if destroy()
        // throws.
        CustomEventRegistry.unregister(customEvent);
        try {
          customEvent.destroy();
        } catch (Exception e) {
          Logger2.error("BannerAdController", "Exception calling destroy() on custom event: " + e.toString());
        }
        customEvent = null;
      }
      adResult = null;
      // A null banner is how the load task and load listener see that the controller was
      // destroyed.
      banner = null;
      context = null;
    }
  }
}
