// Stand-in for the IAB Open Measurement SDK (com.iab.omid.library.vrtcal), which cannot be had here:
// only the members the Valvonex SDK calls; no measurement takes place.
package com.iab.omid.library.vrtcal.adsession;

public final class Partner {

    private final String name;
    private final String version;

    private Partner(String name, String version) {
        this.name = name;
        this.version = version;
    }

    public static Partner createPartner(String name, String version) {
        return new Partner(name, version);
    }
}
