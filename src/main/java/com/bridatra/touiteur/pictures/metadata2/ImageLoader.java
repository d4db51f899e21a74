/*
 * Base for loaders that run a metadata fetch on a fixed pool of four threads per loader and keep
 * non-empty results in one cache shared by all loaders, keyed by URL. load wraps the fetch and a
 * callback into an ImageTask; on a result the callback caches it and passes it to the listener
 * with the parser the request came with. Null or empty results and failures are dropped silently,
 * so the listener is called only on success.
 */
package com.bridatra.touiteur.pictures.metadata2;

import android.util.LruCache;

import com.bridatra.socialapi.TimeStampedTouit;
import com.bridatra.touiteur.pictures.ImageUrlParser;

import co.tophe.async.AsyncTask;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class ImageLoader {
    /**
     * LruCache's default sizeOf counts each entry as 1, so this holds up to 1024 * 1024 * 2 =
     * 2,097,152 URL entries, not bytes.
     */
    public static LruCache<String, Map<String, Object>> cache = new LruCache<>(1024 * 1024 * 2);
    /**
     * Each loader instance builds its own pool, so every subclass singleton has four threads of
     * its own.
     */
    public final ExecutorService executor = Executors.newFixedThreadPool(4);
    /**
     * Returns null for a URL never loaded or already evicted.
     */
    public static Map<String, Object> getCached(String url) {
        return ImageLoader.cache.get(url);
    }
    public interface ParseListener {
        void onParsed(ImageUrlParser parser, Map<String, Object> result);
    }

    public static LruCache<String, Map<String, Object>> getCache() {
        return cache;
    }

    /**
     * Runs the fetch of the metadata of url on this loader's threads; a usable result is cached under url
     * and handed to the listener with the parser it belongs to.
     */
    protected final void load(Callable<?> fetch, final String url, ImageUrlParser parser, TimeStampedTouit touit, final ImageLoader.ParseListener listener) {
        final String key = url;
        // The callback carries the parser and touit so they can be handed back alongside the
        // result.
        ImageTask.MetadataAsyncTask callback = new ImageTask.MetadataAsyncTask(url, parser, touit) {
            @Override
            public final void onAsyncResult(Object result) {
                // Unchecked cast: the fetch is expected to produce a Map or null.
                Map<String, Object> ret = (Map<String, Object>) result;
                if (ret != null && !ret.isEmpty()) {
                    // Caching comes before the listener call, so a listener reading getCached(url)
                    // already sees the new value.
                    cache.put(key, ret);
                    ImageLoader.ParseListener parseListener = listener;
                    if (parseListener != null) {
                        listener.onParsed(getParser(), ret);
                    }
                }
            }

            @Override
            public final void onAsyncFailed(Throwable exception) {

            }

            @Override
            public final void onAsyncTaskFinished(AsyncTask task) {

            }

            @Override
            public final void onAsyncTaskStarted(AsyncTask task) {

            }
        };
        // Returns at once; the fetch and callback run on a pool thread.
        executor.execute(new ImageTask(fetch, callback));
    }
}
