// Stand-in for the AppLovin MAX SDK (com.applovin), which cannot be had here: only the members the
// app and the Valvonex custom events call. MAX's own ads never fill (see MaxAdView).
package com.applovin.mediation;

public class MaxAdFormat {
    public static final MaxAdFormat BANNER = new MaxAdFormat("BANNER");
    public static final MaxAdFormat MREC = new MaxAdFormat("MREC");

    private final String label;

    private MaxAdFormat(String label) {
        this.label = label;
    }

    @Override
    public String toString() {
        return label;
    }
}
