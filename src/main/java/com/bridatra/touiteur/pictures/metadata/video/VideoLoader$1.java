package com.bridatra.touiteur.pictures.metadata.video;

import co.tophe.async.AsyncTask;

import com.bridatra.socialapi.TimeStampedTouit;
import com.bridatra.touiteur.pictures.ImageUrlParser;
import com.bridatra.touiteur.pictures.metadata2.ImageLoader;
import com.bridatra.touiteur.pictures.metadata2.ImageTask.MetadataAsyncTask;

import java.util.Map;

/**
 * Callback for a video metadata fetch that caches a result and notifies the listener.
 */
public final class VideoLoader$1 extends MetadataAsyncTask {
    final VideoLoader loader;
    final String key;
    final ImageLoader.ParseListener listener;

    public VideoLoader$1(VideoLoader loader, String url, ImageUrlParser parser, TimeStampedTouit touit,
            String key, ImageLoader.ParseListener listener) {
        super(url, parser, touit);
        this.loader = loader;
        this.key = key;
        this.listener = listener;
    }

    @Override
    public final void onAsyncResult(Object result) {
        Map<String, Object> ret = (Map<String, Object>) result;
        // Null or empty results are neither cached nor reported, so the listener hears only about
        // usable metadata.
        if (ret != null && !ret.isEmpty()) {
            // Cache is static on ImageLoader, so this key is visible to every loader type.
            VideoLoader.cache.put(key, ret);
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
}
