package com.garrotor.advert.internal;

/**
 * Applies the orientation an ad activity asks for.
 */
public interface OrientationHandlerInterface {
    /**
     * Takes nothing, so the implementer must already know the orientation asked for.
     */
    void checkOrientation();
}
