/*
 * Mutable holder for one image variant's pixel size and its URL.
 */
package com.bridatra.socialapi.facebook;

import java.net.URL;

public class FacebookBasicImage {
    public int height;
    public int width;
    public URL source;

    public FacebookBasicImage(int height, int width, URL source) {
        this.height = height;
        this.width = width;
        this.source = source;
    }
}
