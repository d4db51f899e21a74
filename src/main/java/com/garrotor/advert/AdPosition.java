package com.garrotor.advert;

/**
 * Position of the ad on the screen, sent with the ad request.
 */
public enum AdPosition {
    /**
     * Each number is sent as the pos parameter and must stay stable; there is no value 2.
     */
    UNKNOWN(0),
    ABOVE_THE_FOLD(1),
    BELOW_THE_FOLD(3),
    HEADER(4),
    FOOTER(5),
    SIDEBAR(6),
    FULLSCREEN(7);

    private final int value;

    AdPosition(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
