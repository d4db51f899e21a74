package com.garrotor.advert.internal.vrvtypes;

import com.garrotor.advert.internal.JSONUtils;
import com.garrotor.advert.internal.MissingPropertyException;
import com.garrotor.advert.internal.mraidtypes.InvalidPropertyException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents the desired bounds of a resize.
 *
 */
public class ResizeBounds {
  private int posX;
  private int posY;
  private int width;
  private int height;
  
  /**
   * Constructs the bounds.
   */
  public ResizeBounds() {
  }
  
  /**
   * Constructs the bounds.
   */
  public ResizeBounds(int posX, int posY, int width, int height) {
	  this.posX = posX;
	  this.posY = posY;
	  this.width = width;
	  this.height = height;
  }
  
  /**
   * All four keys are read in turn; if one fails, the fields already read stay updated while the
   * rest keep their old values.
   */
  public void parseFromJson(String jsonString) throws JSONException, MissingPropertyException, InvalidPropertyException {
	JSONObject json = new JSONObject(jsonString);

	posX = JSONUtils.getIntParam(json, "x");
	posY = JSONUtils.getIntParam(json, "y");
	width = JSONUtils.getIntParam(json, "width");
	height = JSONUtils.getIntParam(json, "height");
  }
  
  public String getJson() throws JSONException {
    JSONObject json = new JSONObject();
    // The keys are x, y, width and height, the same ones parseFromJson reads, so the output
    // round-trips.
    json.put("x", posX);
    json.put("y", posY);
    json.put("width", width);
    json.put("height", height);
    return json.toString();
  }
  
  /**
   * Returns the X position of the bounds.
   */
  public int getX() {
    return posX;
  }
  
  /**
   * Returns the Y position of the bounds.
   */
  public int getY() {
	  return posY;
  }
  
  /**
   * Returns the width of the bounds.
   */
  public int getWidth() {
    return width;
  }
  
  /**
   * Returns the height of the bounds.
   */
  public int getHeight() {
	return height;
  }
}
