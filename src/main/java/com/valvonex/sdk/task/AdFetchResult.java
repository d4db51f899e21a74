/*
 * Holds what an ad fetch produced: the ad configs in server order and a banner refresh interval,
 * which is null when the response gave none.
 */
package com.valvonex.sdk.task;

import com.valvonex.sdk.customevent.CustomEventConfig;

import java.util.ArrayList;
import java.util.List;

public final class AdFetchResult {
  public List<CustomEventConfig> customEvents;
  public Long bannerRefreshMillis;

  public AdFetchResult(
      List<CustomEventConfig> customEvents,
      Long bannerRefreshMillis) {
    this.customEvents = new ArrayList<>();

    this.customEvents = customEvents;

    this.bannerRefreshMillis = bannerRefreshMillis;
  }
}
