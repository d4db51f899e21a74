// Stand-in for the AdMarvel SDK (com.admarvel.android.ads), which cannot be had here: only the
// members the app and the PririLix adapters call. There is no AdMarvel ad server, so no ad fills.
package com.admarvel.android.ads;

public class AdSize {
    public static final AdSize HEIGHT_AUTO = new AdSize(-1, -2);

    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
