package com.valvonex.sdk.device;

/**
 * The platform the SDK is running under.
 */
public enum PlatformType {

    /**
     * Native Android
     */
    NATIVE,

    /**
     * Unity
     */
    UNITY
}
