package com.valvonex.sdk.ad;

import android.content.Context;

import com.valvonex.sdk.ValvonexInterstitial;
import com.valvonex.sdk.ValvonexInterstitialListener;
import com.valvonex.sdk.customevent.CustomEventConfig;
import com.valvonex.sdk.customevent.CustomEventInterstitial;
import com.valvonex.sdk.customevent.CustomEventRegistry;
import com.valvonex.sdk.device.TimedToken;
import com.valvonex.sdk.task.InterstitialAdMediatorTask;
import com.valvonex.sdk.task.Task;
import com.valvonex.sdk.util.Logger2;
import com.valvonex.sdk.util.RingBuffer;
import com.valvonex.sdk.util.SdkConfig;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Holds one interstitial's load and show state; the task and listener classes in this package read
 * and write its fields directly.
 */
public final class InterstitialAdController {

  public Context context;
  public ValvonexInterstitial interstitial;
  public CustomEventInterstitial customEvent = null;
  public String placementId;
  public AdLifecycle stateMachine;
  public Task<Void> showTask = null;
  public final Object showLock = new Object();
  public ValvonexInterstitialListener listener = null;

  CustomEventConfig adResult = null;

  // Mediator task of the current load, destroyed if loading fails
  InterstitialAdMediatorTask loadTask = null;

  /**
   * Tokens of loads in progress, shared by every controller; a second load with an equal token
   * fails as a circular request until the token expires.
   */
  static final Set<TimedToken> circularRequests = new HashSet<TimedToken>();

  /**
   * House ads cached for each zone id.
   */
  static Map<Integer, RingBuffer<CustomEventConfig>> houseAdCache = new HashMap<Integer, RingBuffer<CustomEventConfig>>();


  public InterstitialAdController(Context context, ValvonexInterstitial interstitial, String placementId) {
    this.context = context;
    this.interstitial = interstitial;
    this.placementId = placementId;
    this.stateMachine = new AdLifecycle();
  }


  /**
   * Loads an ad for the zone; the outcome goes to the listener.
   */
  public void loadAd(int zoneId, String requestToken, Map<String, Object> localExtras) {
    Map<String, Object> params = new HashMap<String, Object>();
    if (localExtras != null) {
      params.putAll(localExtras);
    }
    InterstitialAdLoadTask task = new InterstitialAdLoadTask(this, placementId, zoneId, requestToken, params);
    task.withTimeout(SdkConfig.getLoadAdTimeout());
    task.withListener(new InterstitialLoadListener(this, task));
    task.run();
  }

  /**
   * Shows the loaded ad; the outcome goes to the listener.
   */
  public void showAd() {
    synchronized (showLock) {
      showTask = new InterstitialShowTask(this, placementId, new InterstitialShowListener(this));
      showTask.withTimeout(SdkConfig.getShowAdTimeout());
      showTask.withListener(new InterstitialShowResultListener(this));
    }
    showTask.run();
  }

  /**
   * Stops the tasks and releases the custom event; no event reaches the listener afterwards.
   */
  public void destroy() {
    stateMachine.markDestroyed();
    listener = null;
    if (loadTask != null) {
      loadTask.destroy();
      loadTask = null;
    }
    synchronized (showLock) {
      if (showTask != null) {
        showTask.destroy();
        showTask = null;
      }
      if (customEvent != null) {
        Logger2.debug("InterstitialAdController", "Unreserving custom event for " + placementId + " because ad controller is being destroyed");
        CustomEventRegistry.unregister(customEvent);
        try {
          customEvent.destroy();
        } catch (Exception e) {
          Logger2.error("InterstitialAdController", "Exception calling destroy() on custom event: " + e.toString());
        }
        customEvent = null;
      }
    }
    interstitial = null;
    context = null;
  }

  /**
   * Retrieve an Interstitial ad that was previously fetched but
   * wasn't used.
   * @param zoneId The zone id for the ad unit
   * @return The cached ad config if one exists. Otherwise null.
   */
  static CustomEventConfig getCachedHouseAd(Integer zoneId) {
    //clear out all expired ads first
    synchronized (houseAdCache) {
      synchronized (houseAdCache) {
        long now = System.currentTimeMillis();
        for(RingBuffer<CustomEventConfig> ringBuffer: houseAdCache.values()) {
          // loadTime holds an expiry time, not a load time, so an entry is dropped once that time
          // has passed. Only the head of each buffer is checked, which assumes entries go in
          // oldest first.
          while( (ringBuffer.peek() != null) && (ringBuffer.peek().loadTime < now)) {
            ringBuffer.poll();
          }
        }
      }
      // Removes the ad it returns, so each cached house ad is handed out at most once.
      if (houseAdCache.get(zoneId) != null && houseAdCache.get(zoneId).peek() != null) {
        Logger2.debug("InterstitialAdController", "Cached house ad available");
        CustomEventConfig config = houseAdCache.get(zoneId).poll();
        Logger2.debug("InterstitialAdController", "Number of cached ads: " + houseAdCache.get(zoneId).size());
        return config;
      }
      return null;
    }
  }

  /**
   * Removes all timed out requests from the cache of circular
   * requests
   */
  static void removeExpiredRequests() {
    // Callers may already hold this lock; Java monitors are reentrant, so locking it again does
    // not deadlock.
    synchronized (circularRequests) {
      //get a list of expired requests to remove.
      Set<TimedToken> removeList = new HashSet<TimedToken>();
      Iterator<TimedToken> iterator = circularRequests.iterator();
      long loadAdTimeout = SdkConfig.getLoadAdTimeout();
      while (iterator.hasNext()) {
        TimedToken token = iterator.next();
        // Expired tokens are collected first and removed after the loop, so the set is never
        // changed while it is being iterated.
        if (token.isExpired(loadAdTimeout)) {
          removeList.add(token);
        }
      }
      //remove the list
      circularRequests.removeAll(removeList);
    }
  }
}
