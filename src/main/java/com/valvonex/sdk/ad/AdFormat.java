package com.valvonex.sdk.ad;

/**
 * Enum to provide various common ad formats that the ad server can return.
 *
 */
public enum AdFormat {
    /**
     * Banner
     */
    BANNER("inline"),
    /** Digital audio
     */
    DIGITAL_AUDIO("digital_audio"),
    /**
     * Interstitial
     */
    INTERSTITIAL("interstitial");

    /**
     * This is the format string the ad server uses; banner is "inline", not "banner".
     */
    public String value;

    private AdFormat(String value) {
        this.value = value;
    }
}
