/*
 * Keeps decoded bitmaps in memory for Volley's ImageLoader, keyed by string and evicted
 * least-recently-used once their summed byte sizes pass a budget of five screen-sized images at 4
 * bytes per pixel.
 */
package com.bridatra.touiteur.pictures.volley;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import androidx.collection.LruCache;

import com.android.volley.toolbox.ImageLoader;

/**
 * In-memory bitmap cache sized by the bitmaps' byte count
 */
public final class BitmapLruCache extends LruCache implements ImageLoader.ImageCache {
    @Override
    public final int sizeOf(Object key, Object value) {
        Bitmap bitmap = (Bitmap)value;

        // Bytes per row times rows, so eviction weighs each pixel buffer's size instead of
        // counting entries.
        return bitmap.getRowBytes() * bitmap.getHeight();
    }

    private BitmapLruCache(int maxSize) {
        super(maxSize);
    }

    /**
     * On a 1080x1920 screen: 2,073,600 pixels × 4 × 5 = 41,472,000 bytes.
     */
    public BitmapLruCache(Context context) {
        this(
                context.getResources().getDisplayMetrics().widthPixels
                        * context.getResources().getDisplayMetrics().heightPixels
                        * 4
                        * 5); // RGBA x 5 images
    }

    @Override
    public final Bitmap getBitmap(String url) {
        return (Bitmap)super.get(url);
    }

    @Override
    public final void putBitmap(String url, Bitmap bitmap) {
        super.put(url, bitmap);
    }

    /**
     * For url "a.png", 100, 50 and CENTER_CROP (ordinal 6) this returns "#W100#H50#S6a.png", so
     * each size and scale type of one image gets its own entry.
     */
    public static String cacheKey(String url, int maxWidth, int maxHeight, ImageView.ScaleType scaleType) {
        return new StringBuilder(url.length() + 12).append("#W").append(maxWidth).append("#H").append(
                maxHeight).append("#S").append(scaleType.ordinal()).append(url).toString();
    }
}
