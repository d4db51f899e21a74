/*
 * Builds the JSON strings sent back over the bridge: size, location, view geometry, volume and
 * styling replies, and generic success or error envelopes. Several builders add a "success" key
 * and, on a JSON or parse failure, fall back to errorResponse, which goes through buildResponse.
 * buildResponse itself falls back to a hand-built JSON string, while sizeToJson returns null and
 * buildViewInfo an empty string on failure.
 */
package com.garrotor.advert.internal;

import android.graphics.Point;
import android.location.Location;

import com.garrotor.advert.AdRequest;
import com.garrotor.advert.Size;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class VRVSDKBridgeResponseHelper {	
	private static final String KEY_SUCCESS = "success";
	private static final String KEY_RESULT = "result";

	private static final String KEY_WIDTH = "width";
	private static final String KEY_HEIGHT = "height";
	private static final String KEY_FRAME = "frame";
	private static final String KEY_X = "x";
	private static final String KEY_Y = "y";

	
	/**
	 * Returns null for a null size or if put fails; otherwise a 320x50 size gives
	 * {"width":320,"height":50}.
	 */
	static String sizeToJson(Size size) {
		if (size == null)
			return null;

		String result = null;
		JSONObject response = new JSONObject();

		try {
			response.put(KEY_WIDTH, size.getWidth());
			response.put(KEY_HEIGHT, size.getHeight());
		} catch (JSONException e) {
			return null;
		}

		result = response.toString();

		return result;
	}		

	/**
	 * A missing request or location yields a success false reply with the "No location available"
	 * error rather than null.
	 */
	public static String generateLocationInfo(AdRequest adRequest) {
		String result = null;

		if (adRequest == null || adRequest.getLocation() == null) {
			result = errorResponse("No location available");
		} else {
			JSONObject object = new JSONObject();
			try {
				Location location = adRequest.getLocation();
				object.put(KEY_SUCCESS, true);
				object.put("latitude", location.getLatitude());
				object.put("longitude", location.getLongitude());
				// Formatting with six decimals in English locale keeps the decimal point a dot
				// before parsing back, so 12.3456789f becomes 12.345679; a NaN accuracy parses but
				// put rejects it with JSONException.
				object.put("accuracy", Double.parseDouble(String.format(Locale.ENGLISH, "%f", location.getAccuracy())));
				object.put("overridden", adRequest.isLocationOverridden);
			} catch (JSONException | NullPointerException e) {
				return errorResponse(e.getMessage());
			}

			result = object.toString();
		}

		return result;
	}
	
	/**
	 * Produces a scrollView object with frame, contentSize and offset, plus an optional adView
	 * frame; the scroll view arguments must be non-null, because a NullPointerException is not
	 * handled by the JSONException catch.
	 */
	static String buildViewInfo(Point scrollViewPoint, Size scrollViewSize, Size scrollViewPayload, Point payloadOffset, Point adViewContainerPoint, Size adViewContainerSize, boolean adViewContainerPresent) {
		JSONObject jObject = new JSONObject();
		try {
			JSONObject scrollViewObject = new JSONObject();

			JSONObject scrollViewFrameObject = new JSONObject();
			scrollViewFrameObject.put(KEY_X, scrollViewPoint.x);
			scrollViewFrameObject.put(KEY_Y, scrollViewPoint.y);					
			scrollViewFrameObject.put(KEY_WIDTH, scrollViewSize.getWidth());
			scrollViewFrameObject.put(KEY_HEIGHT, scrollViewSize.getHeight());
			scrollViewObject.put(KEY_FRAME, scrollViewFrameObject);

			JSONObject scrollViewContentSizeObject = new JSONObject();
			scrollViewContentSizeObject.put(KEY_WIDTH, scrollViewPayload.getWidth());
			scrollViewContentSizeObject.put(KEY_HEIGHT, scrollViewPayload.getHeight());
			scrollViewObject.put("contentSize", scrollViewContentSizeObject);

			JSONObject scrollViewOffsetObject = new JSONObject();
			scrollViewOffsetObject.put(KEY_X, payloadOffset.x);
			scrollViewOffsetObject.put(KEY_Y, payloadOffset.y);					
			scrollViewObject.put("offset", scrollViewOffsetObject);

			scrollViewObject.put("contentSize", scrollViewContentSizeObject);

			JSONObject adViewContainerObject = new JSONObject();

			JSONObject adViewContainerFrameObject = new JSONObject();

			// adView is written when the container is present, or when it is absent and both its
			// point and size are null; an absent container with a known point or size leaves
			// adView out.
			if (adViewContainerPresent) { //If adViewContainer is present
				if (adViewContainerPoint != null && adViewContainerSize != null) { //use its known position and size
					adViewContainerFrameObject.put(KEY_X, adViewContainerPoint.x);
					adViewContainerFrameObject.put(KEY_Y, adViewContainerPoint.y);
					adViewContainerFrameObject.put(KEY_WIDTH, adViewContainerSize.getWidth());
					adViewContainerFrameObject.put(KEY_HEIGHT, adViewContainerSize.getHeight());
				} else { //position or size unknown, return 0 everywhere
					adViewContainerFrameObject.put(KEY_X, 0);
					adViewContainerFrameObject.put(KEY_Y, 0);
					adViewContainerFrameObject.put(KEY_WIDTH, 0);
					adViewContainerFrameObject.put(KEY_HEIGHT, 0);
				}

				adViewContainerObject.put(KEY_FRAME, adViewContainerFrameObject);
				
				jObject.put("adView", adViewContainerObject);
			} else if (adViewContainerPoint == null && adViewContainerSize == null) { //If adViewContainer is not present and we do not know anything about its position, return 0 everywhere
				adViewContainerFrameObject.put(KEY_X, 0);
				adViewContainerFrameObject.put(KEY_Y, 0);
				adViewContainerFrameObject.put(KEY_WIDTH, 0);
				adViewContainerFrameObject.put(KEY_HEIGHT, 0);

				adViewContainerObject.put(KEY_FRAME, adViewContainerFrameObject);
				
				jObject.put("adView", adViewContainerObject);
			}

			jObject.put("scrollView", scrollViewObject);
		} catch (JSONException e) {
			e.printStackTrace();
			return "";
		}

		return jObject.toString();
	}

	static String volumeAttributesResponse(float volume) {
		JSONObject response = new JSONObject();
		try {
			response.put(KEY_SUCCESS, true);

			JSONObject deviceAttributes = new JSONObject();
			// Rounds to two decimals through an English-locale string, so 0.456f gives 0.46; NaN
			// parses but put rejects it, which turns into an error reply.
			deviceAttributes.put("volume", Double.parseDouble(String.format(Locale.ENGLISH, "%.2f", volume)));

			response.put("deviceAttributes", deviceAttributes);
		} catch (JSONException | NumberFormatException e) {
			return errorResponse(e.getMessage());
		}
		
		return response.toString();
	}

	/**
	 * Uses the same rounding as volumeAttributesResponse but returns a bare volume object with no
	 * success key.
	 */
	static String volumeResponse(float volume) {
		JSONObject response = new JSONObject();
		try {
			response.put("volume", Double.parseDouble(String.format(Locale.ENGLISH, "%.2f", volume)));
		} catch (JSONException | NumberFormatException e) {
			return errorResponse(e.getMessage());
		}
		
		return response.toString();
	}

	/**
	 * Puts the given styling object under "styling" next to success true; a null styling leaves
	 * that key out, since JSONObject.put removes a key given a null value.
	 */
	static String stylingResponse(JSONObject styling) {
		JSONObject response = new JSONObject();
		try {
			response.put(KEY_SUCCESS, true);
			response.put("styling", styling);
		} catch (JSONException | NumberFormatException e) {
			return errorResponse(e.getMessage());
		}
		
		return response.toString();
	}

	static String successResponse() {
		return buildResponse(true, null, null);
	}

	static String resultResponse(boolean result) {
		return buildResponse(true, null, result);
	}
	
	static String errorResultResponse(String error, boolean result) {
		return buildResponse(false, error, result);
	}
	
	static String errorResponse(String error) {
		return buildResponse(false, error, null);
	}

	/**
	 * Adds error and result only when non-null, so errorResultResponse("x", false) holds success
	 * false, error "x" and result false, while successResponse holds only success true.
	 */
	private static String buildResponse(boolean success, String error, Boolean result) {
		JSONObject response = new JSONObject();
		try {
			response.put(KEY_SUCCESS, success);
			if (error != null)
				response.put("error", error);
			if (result != null)
				response.put(KEY_RESULT, result.booleanValue());
		} catch (JSONException e) {
			e.printStackTrace();
			return "{\"success\": false, \"error\":\"" + e.getMessage() + "\"}";
		}
		
		return response.toString();
	}

}
