/*
 * Carries the winning banner custom event, its config, and every config tried up to and including
 * it, in the order they were tried.
 */
package com.valvonex.sdk.task;

import com.valvonex.sdk.customevent.CustomEvent;
import com.valvonex.sdk.customevent.CustomEventConfig;

import java.util.List;

public final class BannerMediatorResult {
  public CustomEventConfig config;
  public CustomEvent customEvent;
  public List<CustomEventConfig> customEvents;

  public BannerMediatorResult(
      CustomEvent customEvent,
      CustomEventConfig config,
      List<CustomEventConfig> customEvents) {
    this.customEvent = customEvent;
    this.config = config;
    this.customEvents = customEvents;
  }
}
