package com.bridatra.touiteur.pictures.glide;

import com.bumptech.glide.load.b.b.g;
import com.bumptech.glide.load.b.u;

/**
 * In-memory resource cache limited to 30 MB, with synchronized lookups.
 */
public final class ImageLruCache extends g {
    public ImageLruCache() {
        // 30 MB is 31,457,280 bytes.
        super(1024 * 1024 * 30);
    }

    @Override
    public synchronized u<?> b(com.bumptech.glide.load.g key) {
        return super.b(key);
    }
}
