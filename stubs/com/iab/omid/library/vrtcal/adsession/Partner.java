/*
 * Stand-in for the OM SDK's (partner build, not served by the registry) integration partner: only the members the
 * valvonex OM facades call, kept plain; there is no measurement script behind it.
 */
package com.iab.omid.library.vrtcal.adsession;

public final class Partner {

    private final String name;
    private final String version;

    private Partner(String name, String version) {
        this.name = name;
        this.version = version;
    }

    public static Partner createPartner(String name, String version) {
        if (name == null || name.trim().isEmpty() || version == null || version.trim().isEmpty()) {
            throw new IllegalArgumentException("Partner name and version are required");
        }
        return new Partner(name, version);
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }
}
