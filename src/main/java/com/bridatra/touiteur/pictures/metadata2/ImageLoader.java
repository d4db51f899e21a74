package com.bridatra.touiteur.pictures.metadata2;

import android.util.LruCache;

import com.bridatra.touiteur.pictures.ImageUrlParser;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class ImageLoader {
    /**
     * LruCache counts entries here, since no sizeOf is given, so this holds up to 2097152 parsed
     * results shared by all loaders.
     */
    public static LruCache<String, Map<String, Object>> cache = new LruCache<>(1024 * 1024 * 2);
    /**
     * Each loader subclass instance gets its own pool of four threads.
     */
    public final ExecutorService executor = Executors.newFixedThreadPool(4);
    public static Map<String, Object> getCached(String url) {
        return ImageLoader.cache.get(url);
    }
    public interface ParseListener {
        void onParsed(ImageUrlParser parser, Map<String, Object> result);
    }

    public static LruCache<String, Map<String, Object>> getCache() {
        return cache;
    }
}
