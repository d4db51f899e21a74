/*
 * Maps an ad-source string to its constant; fromValue scans the values with a case-sensitive
 * equals and returns null for unknown or null input.
 */
package com.valvonex.sdk.ad;

/**
 * Defines the source of the ad.
 *
 */
public enum AdSource {
    VALVONEX("valvonex"),
    CUSTOM_JS("customjs");

    private String value;

    private AdSource(String value) {
        this.value = value;
    }

    public static AdSource fromValue(String value) {
        AdSource ret = null;
        for (AdSource format : AdSource.values()) {
            if (format.value.equals(value)) {
                ret = format;
                break;
            }
        }
        return ret;
    }
}
