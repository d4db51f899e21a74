/*
 * Stand-in for the OMID SDK's (partner build) ad session, which is not served by the registry:
 * its id and its state publisher only.
 */
package com.iab.omid.library.valvonex.adsession;

import com.iab.omid.library.valvonex.publisher.AdSessionStatePublisher;

public class a_2 {

    private final String adSessionId;
    private final AdSessionStatePublisher adSessionStatePublisher = new AdSessionStatePublisher();

    public a_2(String adSessionId) {
        this.adSessionId = adSessionId;
    }

    public String getAdSessionId() {
        return adSessionId;
    }

    public AdSessionStatePublisher getAdSessionStatePublisher() {
        return adSessionStatePublisher;
    }
}
