/*
 * Lists ad autoplay modes, where both muted and unmuted autoplay count as autoplayed.
 */
package com.renlarix.vast.player;

public enum AdAutoplay {
    NO_AUTOPLAY,
    UNMUTED_AUTOPLAY,
    MUTED_AUTOPLAY;

    public final boolean isAutoplayed() {
        return this == UNMUTED_AUTOPLAY || this == MUTED_AUTOPLAY;
    }
}
