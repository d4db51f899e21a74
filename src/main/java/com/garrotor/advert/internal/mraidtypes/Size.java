/*
 * Holds a width and height and writes them as a JSON object with "width" and "height" keys; for
 * example, new Size(320, 50) gives {"width":320,"height":50}.
 */
package com.garrotor.advert.internal.mraidtypes;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Width and height pair that can be serialized to JSON
 */
public class Size {
    private int width;
    private int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public String toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("width", width);
        json.put("height", height);
        return json.toString();
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
