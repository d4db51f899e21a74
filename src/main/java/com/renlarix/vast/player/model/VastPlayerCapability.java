package com.renlarix.vast.player.model;

/**
 * Features a VAST player can offer.
 */
public enum VastPlayerCapability {
    /**
     * Each constant is one feature; MUTED_AUTOPLAY is listed apart from AUTOPLAY, so a player can
     * declare either alone.
     */
    ICON,
    AUTOPLAY,
    MUTED_AUTOPLAY,
    SKIP,
    FULLSCREEN,
    COMPANION
}
