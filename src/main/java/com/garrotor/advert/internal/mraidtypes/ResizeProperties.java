/*
 * Holds MRAID resize settings: size, offset from the current position, close-button position and
 * whether the ad may extend off screen. parseFromJson reads all six values through JSONUtils and
 * passes each through its setter, so the close position is checked against customClosePositions.
 * getJson writes the same six keys back. Until parseFromJson or the setters assign them, the ints
 * are zero, allowOffscreen is false and customClosePosition is null.
 */
package com.garrotor.advert.internal.mraidtypes;

import com.garrotor.advert.internal.JSONUtils;
import com.garrotor.advert.internal.MissingPropertyException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * MRAID resize properties.
 */
public class ResizeProperties {

    private int width;

    private int height;

    private int offsetX;

    private int offsetY;

    private String customClosePosition;

    private boolean allowOffscreen;

    /**
     * The values accepted by setCustomClosePosition; the list is also passed to
     * InvalidPropertyException together with the rejected value.
     */
    private static final String[] customClosePositions = new String[]{
            "top-left", "top-right", "center", "bottom-left", "bottom-right",
            "top-center", "bottom-center"};

    /**
     * Width, height and both offsets are read without defaults, while customClosePosition falls
     * back to "top-right" and allowOffscreen to true. The setters run in order, so an invalid
     * close position throws after size and offsets are replaced but before allowOffscreen is
     * updated.
     */
    public void parseFromJson(String json) throws JSONException, MissingPropertyException, InvalidPropertyException {
        JSONObject root = new JSONObject(json);
        setWidth(JSONUtils.getIntParam(root, "width"));
        setHeight(JSONUtils.getIntParam(root, "height"));
        setOffsetX(JSONUtils.getIntParam(root, "offsetX"));
        setOffsetY(JSONUtils.getIntParam(root, "offsetY"));
        setCustomClosePosition(JSONUtils.getStringParam(root, "customClosePosition", "top-right"));
        setAllowOffscreen(JSONUtils.getBooleanParam(root, "allowOffscreen", Boolean.valueOf(true)));
    }

    public String getJson() throws JSONException {
        JSONObject root = new JSONObject();
        root.put("width", getWidth());
        root.put("height", getHeight());
        root.put("offsetX", getOffsetX());
        root.put("offsetY", getOffsetY());
        root.put("customClosePosition", getCustomClosePosition());
        root.put("allowOffscreen", isAllowOffscreen());
        return root.toString();
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getOffsetX() {
        return offsetX;
    }

    public void setOffsetX(int offsetX) {
        this.offsetX = offsetX;
    }

    public int getOffsetY() {
        return offsetY;
    }

    public void setOffsetY(int offsetY) {
        this.offsetY = offsetY;
    }

    public String getCustomClosePosition() {
        return customClosePosition;
    }

    /**
     * Set custom close position for MRAID object
     *
     * @param customClosePosition New position. Must be "top-left", "top-right", "center",
     *                            "bottom-left", "bottom-right", "top-center", "bottom-center"
     * @throws InvalidPropertyException Thrown if new position parameter has unsupported value
     */
    public void setCustomClosePosition(String customClosePosition) throws InvalidPropertyException {
        // Requires an exact, case-sensitive match; on a match the value is stored and the method
        // returns at once.
        for (String item : customClosePositions) if (item.equals(customClosePosition)) {
            this.customClosePosition = customClosePosition;
            return;
        }
        // Reached only when nothing matched, and the previous position is kept. A null argument
        // also ends up here, because equals(null) is false.
        throw new InvalidPropertyException("customClosePosition", customClosePosition, customClosePositions);
    }

    public boolean isAllowOffscreen() {
        return allowOffscreen;
    }

    public void setAllowOffscreen(boolean allowOffscreen) {
        this.allowOffscreen = allowOffscreen;
    }
}
