package com.garrotor.advert;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The ad server's answer to an ad request. The server answers either with the ad markup itself
 * (text/html), or with a JSON object {"type": "raw"|"regular"|"tracking", "html": markup,
 * "styling": {...}, "click": url}; an empty answer means no ad.
 */
public class AdResponse {

	public enum AdType {
		RAW, REGULAR, TRACKING
	}

	private final String requestUrl;
	private final String content;
	private final AdType adType;
	private final JSONObject styling;
	private final String clickUrl;

	AdResponse(String requestUrl, String content, AdType adType, JSONObject styling, String clickUrl) {
		this.requestUrl = requestUrl;
		this.content = content;
		this.adType = adType;
		this.styling = styling;
		this.clickUrl = clickUrl;
	}

	/**
	 * @return the response to the given server answer
	 */
	static AdResponse parse(String requestUrl, String body, String contentType) {
		// A null, empty or whitespace-only body means no ad: content stays null, so hasAd is
		// false.
		if (body == null || body.trim().length() == 0) {
			return new AdResponse(requestUrl, null, AdType.RAW, null, null);
		}
		// Any content type containing "json" counts, for example "application/json;
		// charset=utf-8".
		if (contentType != null && contentType.contains("json")) {
			try {
				JSONObject json = new JSONObject(body);
				AdType type;
				try {
					// A missing type means raw. An unknown type falls back to RAW instead of
					// failing. Locale.US keeps the upper-casing independent of the device
					// language.
					type = AdType.valueOf(json.optString("type", "raw").toUpperCase(java.util.Locale.US));
				} catch (IllegalArgumentException e) {
					type = AdType.RAW;
				}
				String html = json.optString("html", null);
				// Blank html counts as no ad.
				return new AdResponse(requestUrl, html != null && html.trim().length() > 0 ? html : null, type,
						json.optJSONObject("styling"), json.optString("click", null));
			} catch (JSONException e) {
				// An unparsable JSON body is treated as no ad, not as an error.
				return new AdResponse(requestUrl, null, AdType.RAW, null, null);
			}
		}
		// For any other content type the body is the markup itself.
		return new AdResponse(requestUrl, body, AdType.RAW, null, null);
	}

	public boolean hasAd() {
		return content != null;
	}

	public String getRequestUrl() {
		return requestUrl;
	}

	/**
	 * @return the ad markup, null when no ad was returned
	 */
	public String getContent() {
		return content;
	}

	public AdType getAdType() {
		return adType;
	}

	public JSONObject getStyling() {
		return styling;
	}

	public String getClickUrl() {
		return clickUrl;
	}
}
