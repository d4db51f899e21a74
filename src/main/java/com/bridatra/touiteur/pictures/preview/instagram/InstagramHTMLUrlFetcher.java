/*
 * Resolves an Instagram page url to its media urls. It first checks the shared cachedUrls; on a
 * miss it runs InstagramFetcherCallable on a new single-thread executor and blocks the caller
 * until the task finishes. Only non-empty results are cached, so a failed lookup is tried again on
 * the next call.
 */
package com.bridatra.touiteur.pictures.preview.instagram;

import android.net.Uri;

import com.bridatra.touiteur.log.TouiteurLog;
import com.bridatra.touiteur.pictures.preview.BaseFetcher;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

/**
 * InstagramHTMLUrlFetcher gathers the media image Url from Instagram.
 */
public class InstagramHTMLUrlFetcher extends BaseFetcher {

    /**
     * Created eagerly. It holds no state of its own; the cache is the static one in BaseFetcher.
     */
    private static InstagramHTMLUrlFetcher instance = new InstagramHTMLUrlFetcher();

    public static InstagramHTMLUrlFetcher getInstance() {
        return instance;
    }

    @Override
    public Map<String, Object> fetch(final String url) {
        Map<String, Object> media = null;

        media = cachedUrls.get(url);
        if (media == null) {
            try {

                Callable<Map<String, Object>> task = new InstagramFetcherCallable(Uri.parse(url));
                FutureTask<Map<String, Object>> futureTask = new FutureTask<>(task);

                // A fresh executor is made on each cache miss. Shutting it down after the task is
                // done lets its thread end.
                ExecutorService executor = Executors.newFixedThreadPool(1);
                executor.execute(futureTask);

                while (!futureTask.isDone())
                    ;

                executor.shutdown();

                // Returns at once because the loop already waited. If the task threw, get throws,
                // and the catch turns that into a null result.
                media = futureTask.get();

                if (media != null && !media.isEmpty()) {
                    cachedUrls.put(url, media);
                }
            } catch (Exception e) {
                TouiteurLog.e(InstagramHTMLUrlFetcher.class, e.getMessage(), e);
                media = null;
            }
        }

        return media;
    }
}
