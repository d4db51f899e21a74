/*
 * Resolves a Periscope link to media urls. The link's last path segment is the token for two
 * public API urls, which PeriscopeFetcherCallable fetches on a single-thread executor while the
 * caller blocks. Results go into the shared cachedUrls keyed by the original url, and only when
 * non-empty, so a failure is tried again on the next call.
 */
package com.bridatra.touiteur.pictures.preview.periscope;

import android.net.Uri;

import com.bridatra.touiteur.log.TouiteurLog;
import com.bridatra.touiteur.pictures.preview.BaseFetcher;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

/**
 * {@link PeriscopeUrlFetcher} gathers the video page Url from Periscope first; then it load video details
 * from access Url.
 */
public class PeriscopeUrlFetcher extends BaseFetcher {

    private static PeriscopeUrlFetcher instance = new PeriscopeUrlFetcher();

    public static PeriscopeUrlFetcher getInstance() {
        return instance;
    }

    @Override
    public Map<String, Object> fetch(final String url) {
        Map<String, Object> media = null;

        Uri mediaUri = Uri.parse(url);

        if (mediaUri != null) {
            // For a path ending in "/1abc", the token is "1abc". It is sent both as token and as
            // broadcast_id.
            String token = mediaUri.getLastPathSegment();
            // Both urls are built before the token is checked, but they are used only when the
            // token is not null.
            final String accessUrl = "https://api.periscope.tv/api/v2/getAccessPublic?token=" + token + "&reply_redirect=false";
            final String broadcastUrl = "https://api.periscope.tv/api/v2/getBroadcastPublic?broadcast_id=" +token;

            // A url with no path segments gives no token, and the method returns null.
            if (token != null) {
                media = cachedUrls.get(url);
                if (media == null) {
                    try {

                        Callable<Map<String, Object>> task = new PeriscopeFetcherCallable(mediaUri, Uri.parse(accessUrl), Uri.parse(broadcastUrl));
                        FutureTask<Map<String, Object>> futureTask = new FutureTask<>(task);

                        // A fresh executor is made on each cache miss and shut down once the task
                        // is done.
                        ExecutorService executor = Executors.newFixedThreadPool(1);
                        executor.execute(futureTask);

                        while (!futureTask.isDone());

                        executor.shutdown();

                        // Returns at once because the loop already waited. An exception from the
                        // task surfaces here and becomes a null result in the catch.
                        media = futureTask.get();

                        if (media != null && !media.isEmpty()) {
                            cachedUrls.put(url, media);
                        }
                    } catch (Exception e) {
                        TouiteurLog.e(PeriscopeUrlFetcher.class, e.getMessage(), e);
                        media = null;
                    }
                }
            }
        }

        return media;
    }
}
