package com.valvonex.sdk.ad;

/**
 * AdMarkupType provides a list of Ad types that are supported by the SDK.
 *
 */
public enum AdMarkupType {
    /**
     * Each constant carries its lowercase wire value.
     */
    DAAST("daast"),
    DISPLAY("display"),
    VAST("vast");

    private String value;

    private AdMarkupType(String value) {
        this.value = value;
    }

    /**
     * Exact, case-sensitive match on the wire value; returns null for unknown or null input.
     */
    public static AdMarkupType fromValue(String value) {
        for (AdMarkupType e : AdMarkupType.values()) {
            if (e.value.equals(value)) {
                return e;
            }
        }
        return null;
    }
}
