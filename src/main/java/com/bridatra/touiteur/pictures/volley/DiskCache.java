/*
 * Volley disk cache rooted at the given directory and capped at 50 × 1024 × 1024 bytes, whose get
 * removes an entry and returns null, a miss, when reading it throws NegativeArraySizeException.
 */
package com.bridatra.touiteur.pictures.volley;

import com.android.volley.Cache;
import com.android.volley.toolbox.DiskBasedCache;

import java.io.File;

/**
 * Disk cache using a {@link DiskBasedCache}
 */
public final class DiskCache extends DiskBasedCache {
    public DiskCache(File rootDirectory) {
        super(rootDirectory, 50 * 1024 * 1024);
    }

    @Override
    public final synchronized Cache.Entry get(String key) {
        try {
            return super.get(key);
        } catch (NegativeArraySizeException e) {
            // unreadable entry, drop it
            remove(key);
            return null;
        }
    }
}
