/*
 * Holds a single flag, whether a resize should animate, and converts it to and from a JSON object
 * under the key animateTransition.
 */
package com.garrotor.advert.internal.vrvtypes;

import com.garrotor.advert.internal.JSONUtils;
import com.garrotor.advert.internal.MissingPropertyException;
import com.garrotor.advert.internal.mraidtypes.InvalidPropertyException;

import org.json.JSONException;
import org.json.JSONObject;

public class ResizeAttributes {
	private boolean resizeAnimation;
	
	/**
	 * With this constructor the flag stays false until parseFromJson sets it.
	 */
	public ResizeAttributes() {
	}
	
	public ResizeAttributes(boolean resizeAnimation) {
		this.resizeAnimation = resizeAnimation;
	}
	
	public void parseFromJson(String jsonString) throws JSONException, MissingPropertyException, InvalidPropertyException {
		// Malformed JSON text makes the JSONObject constructor throw JSONException, and the old
		// flag value is kept.
		JSONObject json = new JSONObject(jsonString);
		
		resizeAnimation = JSONUtils.getBooleanParam(json, "animateTransition");
	}
	
	public String getJson() throws JSONException {
		JSONObject json = new JSONObject();
		// For example, a true flag serializes as {"animateTransition":true}.
		json.put("animateTransition", resizeAnimation);
		return json.toString();
	}
	
	public boolean isResizeAnimation() {
		return resizeAnimation;
	}
}
