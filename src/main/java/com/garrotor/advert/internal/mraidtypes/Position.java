/*
 * An immutable x, y, width and height. getJson serializes them to a JSON object with those four
 * keys; for example, new Position(0, 50, 320, 50) gives x 0, y 50, width 320 and height 50.
 */
package com.garrotor.advert.internal.mraidtypes;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * MRAID position of a view: origin and size, in dips.
 */
public class Position {
    private final int x;
    private final int y;
    private final int width;
    private final int height;

    public Position(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /**
     * A new JSON object is built on every call, so later calls always reflect the same four final
     * fields.
     */
    public String getJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("x", x);
        json.put("y", y);
        json.put("width", width);
        json.put("height", height);
        return json.toString();
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
