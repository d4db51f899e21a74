// Stand-in for the AppNexus SDK (com.appnexus.opensdk), which cannot be had here: only the members
// the Verve AppNexus mediation adapter calls.
package com.appnexus.opensdk;

public enum ResultCode {
    SUCCESS, INVALID_REQUEST, UNABLE_TO_FILL, MEDIATED_SDK_UNAVAILABLE, NETWORK_ERROR, INTERNAL_ERROR
}
