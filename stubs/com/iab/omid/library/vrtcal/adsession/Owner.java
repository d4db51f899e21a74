/*
 * Stand-in for the OM SDK's (partner build, not served by the registry) event owner: only the members the
 * valvonex OM facades call, kept plain; there is no measurement script behind it.
 */
package com.iab.omid.library.vrtcal.adsession;

public enum Owner {
    NATIVE,
    JAVASCRIPT,
    NONE
}
