package com.garrotor.advert.vrvtypes;

import com.garrotor.advert.internal.AdException;
import com.garrotor.advert.internal.exceptions.ResponseException;
import com.garrotor.advert.internal.JsonHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the MRAID resize option for whether the resize should animate; a new instance starts with
 * animation off.
 */
public class ResizeAttributes {
	private boolean animateTransition;

	public ResizeAttributes() {
		
	}

	public ResizeAttributes(boolean animate) {
		animateTransition = animate;
	}

	/**
	 * Parse the Mraid resize attributes from JSon object
	 * 
	 * @param jsonStr
	 *            the JSon string
	 * @throws JSONException
	 *             if JSON is invalid
	 */
	public void parseFromJson(String jsonStr) throws JSONException, AdException, ResponseException {
		JSONObject jsonRoot = new JSONObject(jsonStr);

		// Replaces the current value, so parsing the same object twice keeps only the last JSON's
		// setting.
		animateTransition = JsonHelper.getBoolean(jsonRoot, "animateTransition");
	}

	/**
	 * Get JSON representation of ResizeAttributes object
	 */
	public String getJson() throws JSONException {

		JSONObject json = new JSONObject();
		// Written under the same key that parseFromJson reads, so getJson output can be parsed
		// back into an equal object.
		json.put("animateTransition", animateTransition);

		return json.toString();
	}

	/**
	 * Check if animate transition is true or false
	 * 
	 * @return animateTransition if enabled returns true or else returns false
	 */
	public boolean isResizeAnimation() {
		return animateTransition;
	}

}
