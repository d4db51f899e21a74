package com.garrotor.advert;

/**
 * MRAID state of an ad as reported to the host through {@link MRAIDListener}.
 */
public enum MRAIDState {
    /**
     * Reported through both MRAIDListener methods, onStateChange and onClose.
     */
    LOADING,
    DEFAULT,
    EXPANDED,
    RESIZED,
    HIDDEN
}
