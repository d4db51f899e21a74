package com.garrotor.advert.internal.mraidtypes;

/**
 * Told when the ad sets new MRAID orientation properties.
 */
public interface OrientationPropertiesListener {
    /**
     * Called each time the ad sets orientation properties, with the properties it set.
     */
    void orientationPropertiesChanges(OrientationProperties orientationProperties);
}
