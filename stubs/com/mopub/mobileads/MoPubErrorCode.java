// Stand-in for the MoPub SDK (com.mopub.mobileads), which cannot be had here: only the members the
// app and the mediation adapters call. There is no MoPub ad server, so a MoPubView never fills.
package com.mopub.mobileads;

public enum MoPubErrorCode {
    NO_FILL("No ads found."),
    NETWORK_NO_FILL("Third-party network failed to provide an ad."),
    NETWORK_INVALID_STATE("Third-party network failed due to invalid internal state."),
    NETWORK_TIMEOUT("Third-party network failed to respond in a timely manner."),
    ADAPTER_CONFIGURATION_ERROR("Adapter configuration error."),
    INTERNAL_ERROR("Unable to serve ad due to invalid internal state."),
    UNSPECIFIED("Unspecified error.");

    private final String message;

    MoPubErrorCode(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return message;
    }
}
