package com.garrotor.advert.internal;

import android.graphics.Point;

import com.garrotor.advert.Size;

/**
 * A zone in the ad in which touches are ignored by the web view.
 */
public class AdTouchZone {
    /**
     * Origin and size are read as dips relative to the ad's current position when AdWebView tests
     * touches.
     */
    private final Point origin;
    private final Size size;

    public AdTouchZone(Point origin, Size size) {
        this.origin = origin;
        this.size = size;
    }

    public Point getOrigin() {
        return origin;
    }

    public Size getSize() {
        return size;
    }
}
