/*
 * Holds four integer edges (left, top, right and bottom) set by the constructor.
 */
package com.valvonex.sdk.device;

public final class Bounds {
    public int left, top, right, bottom;

    public Bounds(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }
}
