/*
 * Holds MRAID orientation settings, merges partial JSON updates into them and writes them back as
 * JSON. It converts between the lower-case strings "portrait", "landscape" and "none" and the
 * Orientation enum. Unknown orientation strings are ignored rather than raising an error.
 * resetToDefault allows orientation changes again and removes any forced orientation.
 */
package com.garrotor.advert.internal.mraidtypes;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * MRAID orientation properties.
 */
public class OrientationProperties {

    public static enum Orientation {
        NONE, PORTRAIT, LANDSCAPE
    }

    private boolean allowOrientationChange;

    private Orientation forceOrientation;

    public OrientationProperties(boolean allowOrientationChange, Orientation forceOrientation) {
        this.allowOrientationChange = allowOrientationChange;
        this.forceOrientation = forceOrientation;
    }

    /**
     * Only keys present in the JSON are applied. A forceOrientation string other than the three
     * known names parses to null and leaves the current value unchanged; for example,
     * "upside-down" keeps PORTRAIT if PORTRAIT was already set.
     */
    public void parseFromJson(String json) throws JSONException {
        JSONObject root = new JSONObject(json);
        if (root.has("allowOrientationChange")) {
            setAllowOrientationChange(root.getBoolean("allowOrientationChange"));
        }
        if (root.has("forceOrientation")) {
            Orientation parsed = parseOrientation(root.getString("forceOrientation"));
            if (parsed != null) {
                setForceOrientation(parsed);
            }
        }
    }

    public String getJson() throws JSONException {
        JSONObject root = new JSONObject();
        root.put("allowOrientationChange", isAllowOrientationChange());
        root.put("forceOrientation", orientationToString(getForceOrientation()));
        return root.toString();
    }

    /**
     * The inverse of parseOrientation, so output from getJson can be fed back into parseFromJson.
     */
    private String orientationToString(Orientation orientation) {
        String result = null;
        switch (orientation) {
            case PORTRAIT:
                result = "portrait";
                break;
            case LANDSCAPE:
                result = "landscape";
                break;
            case NONE:
                result = "none";
                break;
        }
        return result;
    }

    /**
     * Matching is case-sensitive, so "Portrait" matches no case and yields null.
     */
    private Orientation parseOrientation(String orientation) {
        Orientation result = null;
        switch (orientation) {
            case "portrait":
                result = Orientation.PORTRAIT;
                break;
            case "landscape":
                result = Orientation.LANDSCAPE;
                break;
            case "none":
                result = Orientation.NONE;
                break;
        }
        return result;
    }

    public boolean isAllowOrientationChange() {
        return allowOrientationChange;
    }

    public Orientation getForceOrientation() {
        return forceOrientation;
    }

    public void setAllowOrientationChange(boolean allowOrientationChange) {
        this.allowOrientationChange = allowOrientationChange;
    }

    public void setForceOrientation(Orientation forceOrientation) {
        this.forceOrientation = forceOrientation;
    }

    /**
     * These defaults are fixed here and do not come from the constructor arguments.
     */
    public void resetToDefault() {
        allowOrientationChange = true;
        forceOrientation = Orientation.NONE;
    }
}
