package com.valvonex.sdk.customevent;

/**
 * Base of every custom event the mediator builds through {@link CustomEventFactory}.
 */
public interface CustomEvent {

    /**
     * Releases the ad and every resource the custom event holds.
     */
    void destroy();
}
