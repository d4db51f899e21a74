/*
 * Requests an ad list from the ad server and turns it into custom event configs. doWork gathers
 * device, privacy, location and app values into a parameter map, drops the names listed in the
 * suppressed-params setting, and POSTs the map with an HttpTask, blocking until that task reports.
 * The JSON reply also updates shared SdkConfig state, the ad server host and the suppressed
 * params, which later fetches read. Each adList entry then becomes a CustomEventConfig. Success is
 * published with setResult, while failures are thrown as TaskException, which Task.run turns into
 * a failure result.
 */
package com.valvonex.sdk.task;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;

import com.valvonex.sdk.Reason;
import com.valvonex.sdk.ValvonexSdk;
import com.valvonex.sdk.ad.AdFormat;
import com.valvonex.sdk.ad.AdSource;
import com.valvonex.sdk.privacy.CcpaInfo;
import com.valvonex.sdk.privacy.GdprInfo;
import com.valvonex.sdk.customevent.CustomEventConfig;
import com.valvonex.sdk.customevent.CustomEventConfigFactory;
import com.valvonex.sdk.device.PlatformType;
import com.valvonex.sdk.util.DeviceInfo;
import com.valvonex.sdk.util.LocationTracker;
import com.valvonex.sdk.util.Logger2;
import com.valvonex.sdk.util.SdkConfig;
import com.valvonex.sdk.util.UserEngagementManager;
import com.valvonex.sdk.util.ViewUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AdFetcherTask extends Task<AdFetchResult> {

  private AdFormat adFormat;
  private Context context;
  private int zoneId;
  /**
   * Sent to the server as valvonex_ad_cached, 1 when true and 0 when false.
   */
  private boolean valvonexAdCached = false;

  public AdFetcherTask(Context context, AdFormat adFormat, int zoneId, boolean valvonexAdCached) {
    super("AdFetcherTask");
    this.context = context;
    this.adFormat = adFormat;
    this.zoneId = zoneId;
    this.valvonexAdCached = valvonexAdCached;
    // This task and the HTTP request made in doWork both use SdkConfig's fetch timeout.
    withTimeout(SdkConfig.getFetchAdTimeout());
  }

  @Override
  protected final void doWork() throws TaskException {

    // Keys are the server's parameter names and are also what the suppressed-params list matches
    // against, so renaming one changes what can be suppressed.
    Map<String, Object> urlParams = new HashMap<>();
    urlParams.put("zid", zoneId);
    urlParams.put("make", DeviceInfo.getManufacturer());
    urlParams.put("model", DeviceInfo.getModel());
    urlParams.put("os", DeviceInfo.getPlatform());
    urlParams.put("osv", DeviceInfo.getOsVersion());
    urlParams.put("sdk_versions", ValvonexSdk.getSdkVersions());
    urlParams.put("valvonex_ad_cached", valvonexAdCached ? 1 : 0);
    urlParams.put("dnt", DeviceInfo.isLimitAdTracking() ? 1 : 0);

    urlParams.put("gdpr_cmp_present", GdprInfo.isCmpPresent(context));
    urlParams.put("gdpr_cmp_version", GdprInfo.getPolicyVersion(context));
    urlParams.put("gdpr", GdprInfo.getGdprApplies(context));
    urlParams.put("gdpr_consent_string", GdprInfo.getTcString(context));
    urlParams.put("ccpa_privacy_string", CcpaInfo.getUsPrivacyString(context));

    String adid = DeviceInfo.getAdvertisingId();
    urlParams.put("adid", adid);

    // lat and long are added only when a location is available; otherwise both keys are absent
    // from the request.
    Location location = LocationTracker.getLocation(context);
    if (location != null) {
      urlParams.put("lat", location.getLatitude());
      urlParams.put("long", location.getLongitude());
    }

    urlParams.put("carrier", DeviceInfo.getNetworkOperator());

    String customParams = SdkConfig.getCustomParams();
    urlParams.put("ua", SdkConfig.getUserAgent());
    // The flag is inverted: secure_ads_only is 1 when insecure ads are not allowed and 0 when they
    // are.
    urlParams.put("secure_ads_only", ViewUtils.isInsecureAdsAllowed() ? 0 : 1);
    // Engagement data is sent only when enabled, and the location-suppression setting is passed
    // through so the data can leave location out.
    if (SdkConfig.isUserEngagementEnabled()) {
      final UserEngagementManager engagementMgr = UserEngagementManager.getInstance();
      final JSONObject userEngagementJsonObject =
          UserEngagementManager.toJson(
              engagementMgr.getLatestData(SdkConfig.isLocationSuppressed()));
      urlParams.put("user_engagement_data", ViewUtils.encodeData(userEngagementJsonObject));
    }
    urlParams.put("device_placement", this.adFormat.value);
    urlParams.put("valvonex_session_id", SdkConfig.getSessionId());

    StringBuilder extrasDataBuilder = new StringBuilder();
    // extras is always sent. It is an empty string unless this is a banner running on the Unity
    // platform type, where it is UNITY-INLINE.
    if (this.adFormat == AdFormat.BANNER && ViewUtils.getPlatformType() == PlatformType.UNITY) {
      extrasDataBuilder.append("UNITY-INLINE");
    }
    urlParams.put("extras", extrasDataBuilder.toString());
    urlParams.put("app_identifier", DeviceInfo.getPackageName());
    urlParams.put("app_version", DeviceInfo.getVersionCode());

    // remove any suppressed data
    String listOfSuppressedParams = SdkConfig.getSuppressedParams();
    // Suppression runs after every parameter is in place, so any of them can be dropped. Empty
    // pieces from the split are skipped, so "adid,,lat" removes only adid and lat.
    for (String param : listOfSuppressedParams.split(",")) {
      if (!TextUtils.isEmpty(param)) {
        Logger2.debug("AdFetcherTask", "Removing suppressed param " + param);
        urlParams.remove(param);
      }
    }

    HttpTask httpTask = new HttpTask(SdkConfig.getRequestUrl(), HttpTask.HttpMethod.POST, urlParams);
    httpTask.withTimeout(SdkConfig.getFetchAdTimeout());
    // run starts the request on its own thread, and waitForResult then blocks this task's worker
    // thread until a response, failure or timeout arrives.
    httpTask.run();

    TaskResult<String> httpTaskResult = httpTask.waitForResult();
    // The result reference is held before the HTTP task is destroyed, so it can still be read
    // below.
    httpTask.destroy();

    // Any non-success result, a timeout included, aborts the fetch and carries the HTTP task's
    // reason.
    if (!httpTaskResult.isSuccess()) {
      throw new TaskException(
          httpTaskResult.reason, "Cannot load ad.  " + "Cannot request ad from ad server.");
    }

    JSONObject jsonObject = new JSONObject();
    List<CustomEventConfig> customEventConfigs = new ArrayList<>();
    try {
      String responseString = httpTaskResult.result;
      jsonObject = new JSONObject(responseString);
      String zoneType = jsonObject.optString("zone_type");
      // When the server omits them, a 320x50 size and a 6000 ms custom event load timeout apply to
      // every ad in the list.
      double defaultWidth = jsonObject.optDouble("ad_width", 320);
      double defaultHeight = jsonObject.optDouble("ad_height", 50);
      long customEventTimeout = jsonObject.optLong("load_custom_event_timeout_milliseconds", 6000);

      // A non-empty host from the server replaces the SDK's host for later requests. An empty or
      // missing value leaves the host unchanged.
      String dnsServerName = jsonObject.optString("activity_region_ad_server_dns_name", "");
      if (!TextUtils.isEmpty(dnsServerName)) {
        Logger2.debug("AdFetcherTask", "Updating ad server host name to " + dnsServerName);
        SdkConfig.setHost(dnsServerName);
      }

      // The server's list is saved for the next fetch; this request was already filtered. When the
      // key is missing, the current setting is written back unchanged.
      String suppressedData =
          jsonObject.optString("suppressed_data", SdkConfig.getSuppressedParams());
      SdkConfig.setSuppressedParams(suppressedData);

      // A missing adList fails the fetch, but an empty array gives a success with an empty config
      // list.
      JSONArray jsonArray = jsonObject.optJSONArray("adList");
      if (jsonArray == null) {
        throw new TaskException(Reason.INVALID_PARAM, "adList not found in ad response");
      }
      CustomEventConfig customEventConfig;
      for (int i = 0; i < jsonArray.length(); i++) {

        JSONObject adObject = jsonArray.optJSONObject(i);
        // Entries that are not JSON objects are skipped, so one bad entry does not fail the whole
        // list.
        if (adObject == null) {
          Logger2.warn("AdFetcherTask", "Cannot retrieve ad JSON.  Moving on to next ad in list.");
          continue;
        }

        String engineType = adObject.optString("ad_engine");
        String adContent = adObject.optString("ad_content");
        // OMID is on only when omid_enabled is exactly 1; any other value or a missing key leaves
        // it off.
        int isOmidEnabled = adObject.optInt("omid_enabled", 0);
        boolean omidEnabled = (isOmidEnabled == 1);

        String omidPartnerName = adObject.optString("omid_partner_name", "");
        String omidJsUrl = adObject.optString("omid_js_url", "");
        String customEventClassName = adObject.optString("custom_event_class");
        String customEventData = adObject.optString("custom_event_data");
        long maxTimeoutMillis = adObject.optLong("custom_js_max_passback_ms", 0L);
        boolean suppressCloseButton = adObject.optInt("suppress_close_button",0)==1;
        List<String> adRequestedTrackerUrls = new ArrayList<>();
        // The three tracker lists are built the same way, and entries that read as empty strings
        // are dropped.
        JSONArray jsonArrayAdRequestedUrls = adObject.optJSONArray("tracker_ad_requested_urls");
        if (jsonArrayAdRequestedUrls != null) {
          for (int j = 0; j < jsonArrayAdRequestedUrls.length(); j++) {
            String urlValue = jsonArrayAdRequestedUrls.optString(j, "");
            if (!TextUtils.isEmpty(urlValue)) {
              adRequestedTrackerUrls.add(urlValue);
            }
          }
        }

        List<String> adReceivedTrackerUrls = new ArrayList<>();
        JSONArray jsonArrayAdReceivedUrls = adObject.optJSONArray("tracker_ad_received_urls");
        if (jsonArrayAdReceivedUrls != null) {
          for (int j = 0; j < jsonArrayAdReceivedUrls.length(); j++) {
            String urlValue = jsonArrayAdReceivedUrls.optString(j, "");
            if (!TextUtils.isEmpty(urlValue)) {
              adReceivedTrackerUrls.add(urlValue);
            }
          }
        }

        List<String> adUsedTrackerUrls = new ArrayList<>();
        JSONArray jsonArrayAdUsedUrls = adObject.optJSONArray("tracker_ad_used_urls");
        if (jsonArrayAdUsedUrls != null) {
          for (int j = 0; j < jsonArrayAdUsedUrls.length(); j++) {
            String urlValue = jsonArrayAdUsedUrls.optString(j, "");
            if (!TextUtils.isEmpty(urlValue)) {
              adUsedTrackerUrls.add(urlValue);
            }
          }
        }

        // Only these two engine types go through the factory, with the engine string also mapped
        // to an AdSource. Any other type needs a custom_event_class to be usable.
        if ("valvonex".equals(engineType) || "customjs".equals(engineType)) {

          customEventConfig =
              CustomEventConfigFactory.create(
                  adFormat,
                  zoneType,
                  omidEnabled,
                  omidPartnerName,
                  omidJsUrl,
                  adContent,
                  defaultWidth,
                  defaultHeight,
                  adRequestedTrackerUrls,
                  adReceivedTrackerUrls,
                  adUsedTrackerUrls,
                  maxTimeoutMillis,
                  AdSource.fromValue(engineType),
                  customEventTimeout,
                  suppressCloseButton,
                  customEventClassName,
                  customEventData);

        } else {
          if (TextUtils.isEmpty(customEventClassName)) {
            Logger2.error(
                "CustomEventConfigFactory",
                "Cannot build custom event config because custom event class parameter is empty");
            customEventConfig = null;
          } else {
            // Other engine types are built directly from the class name and data, using the
            // response-wide timeout and default size.
            customEventConfig =
                new CustomEventConfig(
                    customEventClassName,
                    customEventData,
                    adRequestedTrackerUrls,
                    adReceivedTrackerUrls,
                    adUsedTrackerUrls,
                    null,
                    customEventTimeout,
                    defaultWidth,
                    defaultHeight);
          }
        }

        // Entries that produced no config are skipped, and the remaining configs keep the server's
        // order.
        if (customEventConfig == null) {
          Logger2.warn(
              "AdFetcherTask",
              "CustomEventConfigFactory returned null.  Moving on to next ad in list.");
        } else {
          customEventConfigs.add(customEventConfig);
        }
      }

      Long bannerRefreshMillis = null;
      // The refresh interval is read only for banners whose response has the key. An unparsable
      // value is logged and left null, so the ad list is still delivered.
      if (adFormat == AdFormat.BANNER && jsonObject.has("banner_ad_refresh_milliseconds")) {
        try {
          bannerRefreshMillis = jsonObject.getLong("banner_ad_refresh_milliseconds");
        } catch (JSONException jse) {
          Logger2.error("AdFetcherTask", "Unable to read banner refresh interval from ad response");
        }
      }
      setResult(TaskResult.success(new AdFetchResult(customEventConfigs, bannerRefreshMillis)));
    } catch (JSONException jse) {
      throw new TaskException(
          Reason.INVALID_AD_CONTENT,
          "An exception occurred when parsing ad server response: " + jse.toString());
    }
  }
}
