package com.garrotor.advert.vrvtypes;

import com.garrotor.advert.internal.AdException;
import com.garrotor.advert.internal.exceptions.ResponseException;
import com.garrotor.advert.internal.JsonHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the MRAID resize rectangle as plain ints; no range check is made, so negative or zero
 * sizes pass through as given.
 */
public class ResizeBounds {
	private int x;
	private int y;
	private int width;
	private int height;

	public ResizeBounds() {
	}

	public ResizeBounds(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	/**
	 * Parse the Mraid resize bounds from JSon object
	 * 
	 * @param jsonStr
	 *            the JSon string
	 */
	public void parseFromJson(String jsonStr) throws JSONException, AdException, ResponseException {
		JSONObject jsonRoot = new JSONObject(jsonStr);

		// The four fields are assigned one by one, so if a later key fails the earlier ones
		// already hold the new values.
		x = JsonHelper.getInt(jsonRoot, "x");
		y = JsonHelper.getInt(jsonRoot, "y");
		width = JsonHelper.getInt(jsonRoot, "width");
		height = JsonHelper.getInt(jsonRoot, "height");
	}

	/**
	 * Get JSON representation of ResizeBounds object
	 */
	public String getJson() throws JSONException {

		JSONObject json = new JSONObject();
		// Keys match those read in parseFromJson, so the output round-trips through it.
		json.put("x", x);
		json.put("y", y);
		json.put("width", width);
		json.put("height", height);

		return json.toString();
	}

	/**
	 * Get X value of resizeBounds
	 * 
	 * @return int value of X
	 */
	public int getX() {
		return x;
	}

	/**
	 * Get y value of resizeBounds
	 * 
	 * @return int value of y
	 */
	public int getY() {
		return y;
	}

	/**
	 * Get width value of resizeBounds
	 * 
	 * @return width value
	 */
	public int getWidth() {
		return width;
	}

	/**
	 * Get height value of resizeBounds
	 * 
	 * @return height of resizeBounds
	 */
	public int getHeight() {
		return height;
	}

}
