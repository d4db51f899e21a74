/*
 * Fetches media details for a Mobypicture short code from the Mobypicture API as JSON and maps
 * them to a MobyMedia holding the video flag, the video URL and the full-size image URL.
 * getMediaInfo waits for the answer, while getMediaInfoAsync runs the same request on an async
 * task and reports through a listener. Both throw IllegalArgumentException for a null or empty
 * short code before any request is made.
 */
package com.galdenix.twitter.media;

import co.tophe.HttpException;
import co.tophe.HttpRequestGet;
import co.tophe.ServerException;
import co.tophe.TopheClient;
import co.tophe.UriParams;
import co.tophe.async.AsyncTask;
import co.tophe.async.BaseAsyncCallback;
import co.tophe.parser.BodyToJSONObject;

import org.json.JSONObject;

public class MobypictureMediaDataRetriever {

    /**
     * The short code travels as the tinyurl_code parameter alongside the action, key and format
     * parameters.
     */
    private static HttpRequestGet<JSONObject> buildRequest(String mobypicShortcode) {
        UriParams params = new UriParams();
        params.add("action", "getMediaInfo");
        params.add("key", "YOUR_MOBYPICTURE_API_KEY");
        params.add("tinyurl_code", mobypicShortcode);
        params.add("format", "json");
        return new HttpRequestGet<JSONObject>("https://api.mobypicture.com/", params, BodyToJSONObject.INSTANCE);
    }

    /**
     * Any missing key makes the whole result null. Because url_full is read last, a video post
     * without it is also dropped. For a post that is not a video, url stays null.
     */
    private static MobyMedia parseMedia(JSONObject parsed) {
        MobyMedia media;
        try {
            media = new MobyMedia();
            media.isVideo = parsed.getJSONObject("post").getJSONObject("media").getString("type").equalsIgnoreCase("video");
            if (media.isVideo) {
                media.url = parsed.getJSONObject("post").getJSONObject("media").getString("url_video");
            }
            media.thumbUrl = parsed.getJSONObject("post").getJSONObject("media").getString("url_full");
        } catch (Exception e) {
            media = null;
        }
        return media;
    }

    public static interface MobypictureListener {
        public void onSuccess(MobyMedia media);
    }

    private static class AsyncMobypictureCallback extends BaseAsyncCallback {
        final MobypictureListener listener;

        public AsyncMobypictureCallback(MobypictureListener listener) {
            this.listener = listener;
        }

        /**
         * A parse failure reaches onSuccess as null. Exceptions thrown by the listener are
         * swallowed.
         */
        public void notifyListener(final JSONObject parsed) {
            final MobyMedia media = parseMedia(parsed);
            try {
            	if(listener!=null)
            		listener.onSuccess(media);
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

    public static void getMediaInfoAsync(final String mobypicShortcode, final MobypictureListener listener) throws IllegalArgumentException  {
        if (mobypicShortcode==null || mobypicShortcode.length()<1) {
            throw new IllegalArgumentException("Mobypicture shortcode empty");
        }

        final HttpRequestGet<JSONObject> call = buildRequest(mobypicShortcode);
        new AsyncTask.Builder<>()
                                   .setTypedRequest(call)
                                   .setTaskTag("moby")
                                   .setHttpAsyncCallback(new AsyncMobypictureCallback(listener))
                                   .execute();
    }

    public static MobyMedia getMediaInfo(String mobypicShortcode) throws IllegalArgumentException {
        if (mobypicShortcode==null || mobypicShortcode.length()<1) {
            throw new IllegalArgumentException("Mobypicture shortcode empty");
        }

        MobyMedia media = null;
        // Server and network errors are printed and end as null, the same as a parse failure. This
        // path has no rate limiting.
        try {
            media = parseMedia(TopheClient.parseRequest(buildRequest(mobypicShortcode)));
        } catch (ServerException e) {
            e.printStackTrace();
        } catch (HttpException e) {
            e.printStackTrace();
        }
        return media;
    }

    /**
     * url is set only for videos; thumbUrl is set for every post that parses.
     */
    public static class MobyMedia {
        public boolean isVideo = false;
        public String url;
        public String thumbUrl;
    }
}
