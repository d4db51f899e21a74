/*
 * Finds out whether an Instagram post is a video and, if it is, its video URL. It does this either
 * through the shortcode API (blocking, or on an async task that reports to a listener) or by
 * scraping the post's HTML through a fetcher. The two blocking paths share static rate-limit
 * state: an HTTP 429 from the API sets a flag that makes both getMediaInfo and getMediaInfoByHtml
 * return null for five minutes. clearExpiredRateLimit runs before the flag is read so that an
 * expired block is lifted. The async path neither reads nor sets that state.
 */
package com.galdenix.twitter.media;

import android.util.Log;

import co.tophe.HttpException;
import co.tophe.HttpRequestGet;
import co.tophe.ServerException;
import co.tophe.TopheClient;
import co.tophe.UriParams;
import co.tophe.async.AsyncTask;
import co.tophe.async.BaseAsyncCallback;
import co.tophe.parser.BodyToJSONObject;

import com.bridatra.touiteur.pictures.preview.instagram.InstagramHTMLUrlFetcher;

import java.util.Map;

import org.json.JSONObject;

public class InstagramMediaDataRetriever {
    /**
     * Epoch milliseconds at which the block ends; 0 means no block is pending. Static and shared
     * by every caller.
     */
    private static long rateLimitUntil = 0;
    private static boolean rateLimited = false;

    private static HttpRequestGet<JSONObject> buildRequest(String shortcode) {
        UriParams params = new UriParams();
        params.add("client_id", "YOUR_INSTAGRAM_CLIENT_ID");
        return new HttpRequestGet<JSONObject>("https://api.instagram.com/v1/media/shortcode/" + shortcode, params, BodyToJSONObject.INSTANCE);
    }

    /**
     * Returns null instead of throwing when a key is missing or has the wrong type. A non-video
     * post gives isVideo false with dataUrl left at its empty default. Example: data.type "VIDEO"
     * gives true, because the comparison ignores case.
     */
    private static InstagramMedia parseMedia(JSONObject parsed) {
        InstagramMedia media;
        try {
            media = new InstagramMedia();
            media.isVideo = parsed.getJSONObject("data").getString("type").equalsIgnoreCase("video");
            if (media.isVideo) {
                media.dataUrl = parsed.getJSONObject("data").getJSONObject("videos").getJSONObject("standard_resolution").getString("url");
            }
        } catch (Exception e) {
            media = null;
        }
        return media;
    }

    public static interface InstagramMediaListener {
        public void onSuccess(InstagramMedia media);
    }

    private static class AsyncInstagramCallback extends BaseAsyncCallback {
        final InstagramMediaListener listener;

        public AsyncInstagramCallback(InstagramMediaListener listener) {
            this.listener = listener;
        }

        /**
         * A post that fails to parse still reaches onSuccess, as null. Exceptions thrown by the
         * listener are swallowed.
         */
        public void notifyListener(final JSONObject parsed) {
            try {
				InstagramMedia media = parseMedia(parsed);
				if (listener != null) {
					listener.onSuccess(media);
				}
            } catch (Exception e) {
            }
        }
        
		@Override
		public void onAsyncResult(Object result) {
			notifyListener((JSONObject) result);
		}

		@Override
		public void onAsyncFailed(Throwable e) {
			e.printStackTrace();
		}
    }

    /**
     * A null or empty shortcode throws at once on the calling thread. Otherwise the result arrives
     * later through the callback, on a task tagged "instagram".
     */
    public static void getMediaInfoAsync(final String shortcode, final InstagramMediaListener listener)  throws IllegalArgumentException{
        if (shortcode == null || shortcode.length() < 1) {
            throw new IllegalArgumentException("Instagram shortcode empty");
        }

        final HttpRequestGet<JSONObject> call = buildRequest(shortcode);
        new AsyncTask.Builder<>()
                                   .setTypedRequest(call)
                                   .setTaskTag("instagram")
                                   .setHttpAsyncCallback(new AsyncInstagramCallback(listener))
                                   .execute();
    }

    private static void clearExpiredRateLimit() {
        // clear details if the rate limit check date has been exceeded
        if (rateLimitUntil > 0 && rateLimitUntil <= System.currentTimeMillis()) {
            rateLimitUntil = 0;
            rateLimited = false;
        }
    }
    public static InstagramMedia getMediaInfo(String shortcode) throws IllegalArgumentException {
        InstagramMedia media = null;
        clearExpiredRateLimit();
        // While blocked, the method returns null before the shortcode is checked, so an empty
        // shortcode does not throw in that state.
        if (rateLimited) {
        	media = null;
        } else {
            if (shortcode==null || shortcode.length()<1) {
                throw new IllegalArgumentException("Instagram shortcode empty");
            }

            try {
                // A parse failure and a caught network or server error both end as a null return.
                media = parseMedia(TopheClient.parseRequest(buildRequest(shortcode)));
            } catch (ServerException e) {
                e.printStackTrace();
                // Only status 429 starts the block. Other server errors just return null.
                if (e.getStatusCode() == 429) {
                    rateLimited = true;
                    rateLimitUntil = System.currentTimeMillis() + 5 * 60 * 1000; // 5 minutes
                }
            } catch (HttpException e) {
                e.printStackTrace();
            }
        }
        return media;
    }

    /**
     * Unlike getMediaInfo, an empty url is logged rather than thrown, and null is returned. A
     * result is made only when the fetched map has a "video" key, and that result always has
     * isVideo true.
     */
    public static InstagramMedia getMediaInfoByHtml(String url) throws IllegalArgumentException {
        InstagramMedia media = null;
        Log.d(InstagramMediaDataRetriever.class.getSimpleName(), "===> getMediaInfoByHtml url: " + url );
        clearExpiredRateLimit();
        if (rateLimited) {
        	media = null;
        } else {
        	if (url == null || url.length()<1) {
                Log.e(InstagramMediaDataRetriever.class.getSimpleName(), "Instagram url empty");
            } else {
                Map<String, Object> values = InstagramHTMLUrlFetcher.getInstance().fetch(url);
                Log.d(InstagramMediaDataRetriever.class.getSimpleName(), "===> getMediaInfoByHtml values: " + values);
                if ( values != null && values.containsKey("video") ) {
                    media = new InstagramMedia();
                    media.isVideo   = true;
                    media.dataUrl   = (String) values.get("video") ;
                }
            }
        }
        return media;
    }

    public static class InstagramMedia {
        public boolean isVideo = false;
        public String dataUrl = "";
    }
}
