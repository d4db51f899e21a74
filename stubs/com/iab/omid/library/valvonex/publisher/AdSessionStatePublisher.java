/*
 * Stand-in for the OMID SDK's (partner build) session state publisher, which is not served by
 * the registry. It has no ad creative to publish to, so it keeps the last state and event only.
 */
package com.iab.omid.library.valvonex.publisher;

public class AdSessionStatePublisher {

    private String lastEvent;
    private String lastState;

    /** Publishes an event with its time stamp. */
    public void a(String event, long timestamp) {
        lastEvent = event;
    }

    /** Publishes the session's state with its time stamp. */
    public void b(String state, long timestamp) {
        lastState = state;
    }
}
