/*
 * Holds the size and close-button settings of an MRAID expand, merges partial JSON updates into
 * the current values and writes them back out as JSON. Setting a width or height through a setter
 * or parseFromJson clears defaultSize, and the modal flag is always true.
 */
package com.garrotor.advert.internal.mraidtypes;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * MRAID expand properties.
 */
public class ExpandProperties {

    private int width;

    private int height;

    private Boolean useCustomClose;

    private final boolean modal;

    /**
     * Stays true until a width or height is set after construction.
     */
    private boolean defaultSize = true;

    public ExpandProperties(int width, int height, Boolean useCustomClose) {
        this.width = width;
        this.height = height;
        this.useCustomClose = useCustomClose;
        this.modal = true;
    }

    /**
     * Only keys present in the JSON are changed, and absent keys keep their current values. A key
     * with the wrong type throws JSONException after the keys before it have already been applied.
     */
    public void parseFromJson(String json) throws JSONException {
        JSONObject root = new JSONObject(json);
        if (root.has("width")) {
            setWidth(root.getInt("width"));
            setIsDefaultSize(false);
        }
        if (root.has("height")) {
            setHeight(root.getInt("height"));
            setIsDefaultSize(false);
        }
        if (root.has("useCustomClose")) {
            setUseCustomClose(root.getBoolean("useCustomClose"));
        }
    }

    public String getJson() throws JSONException {
        JSONObject root = new JSONObject();
        root.put("width", getWidth());
        root.put("height", getHeight());
        // useCustomClose is a Boolean and may be null; org.json's put removes the key for a null
        // value, so the output then has no useCustomClose entry.
        root.put("useCustomClose", isUseCustomClose());
        root.put("isModal", isModal());
        return root.toString();
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public Boolean isUseCustomClose() {
        return useCustomClose;
    }

    public boolean isModal() {
        return modal;
    }

    public void setWidth(int width) {
        this.width = width;
        this.defaultSize = false;
    }
    public void setHeight(int height) {
        this.height = height;
        this.defaultSize = false;
    }

    public void setIsDefaultSize(boolean defaultSize) {
        this.defaultSize = defaultSize;
    }

    public void setUseCustomClose(Boolean useCustomClose) {
        this.useCustomClose = useCustomClose;
    }

    public boolean isDefaultSize() {
        return defaultSize;
    }
}
