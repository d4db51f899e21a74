package com.bridatra.touiteur.pictures.metadata;

import co.tophe.async.AsyncTask;

import com.bridatra.socialapi.TimeStampedTouit;
import com.bridatra.touiteur.pictures.ImageUrlParser;
import com.bridatra.touiteur.pictures.metadata2.ImageLoader;
import com.bridatra.touiteur.pictures.metadata2.ImageTask;

import java.util.Map;

/**
 * Caches non-empty metadata under the task URL, then notifies the listener, if any.
 */
public final class MetadataCache$1 extends ImageTask.MetadataAsyncTask {

    public MetadataCache$1(final MetadataCache metadataCache,
                           String s, ImageUrlParser imageUrlParser, TimeStampedTouit timeStampedTouit, final ImageLoader.ParseListener listener) {

        super(s, imageUrlParser, timeStampedTouit);
        this.metadataCache = metadataCache;
        this.listener = listener;
    }

    private  final MetadataCache metadataCache;

    private  final ImageLoader.ParseListener listener;

    @Override
    public final void onAsyncResult(Object o) {
        Map metadata = (Map) o;
        // Null or empty results are neither cached nor reported, so a later request fetches again.
        if (metadata != null && metadata.isEmpty() == false) {
            MetadataCache.cache.put(getUrl(), metadata);
            if (listener != null) {
                ImageUrlParser parser =  getParser();
                TimeStampedTouit touit =  getTouit();
                // Runs only after the cache entry is stored, so a lookup from the listener will
                // find it.
                listener.onParsed(parser,metadata);
            }
        }
    }

    /**
     * Failures are dropped silently; the listener never hears of them.
     */
    @Override
    public final void onAsyncFailed(Throwable throwable) {
    }

    @Override
    public final void onAsyncTaskFinished(AsyncTask asyncTask) {
    }

    @Override
    public final void onAsyncTaskStarted(AsyncTask tasks) {


    }
}
