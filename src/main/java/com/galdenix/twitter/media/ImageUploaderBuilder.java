/*
 * Picks a concrete ImageUploader from the id set by selectAPI: 0 gives the Mobypicture uploader
 * with the API key, and 1 gives the Twitter one. selectAPI must run before build, because the
 * default id of -1 makes build log an error and return null.
 */
package com.galdenix.twitter.media;

import com.bridatra.socialapi.twitter.TwitterAccount;
import com.bridatra.touiteur.log.PlumeLog;

/**
 * Create a ImageUploader instance from parameters
 */
public class ImageUploaderBuilder {
    final protected TwitterAccount account;
    protected int uploaderId = -1;
    protected String apiKey;
    protected ImageUploader.MediaType mediaType;

    public ImageUploaderBuilder(TwitterAccount account) {
        this.account = account;
    }

    public final ImageUploaderBuilder selectAPI(int uploaderId, String apiKey, ImageUploader.MediaType type) {
        this.uploaderId = uploaderId;
        this.apiKey = apiKey;
        this.mediaType = type;
        return this;
    }

    public ImageUploader build() {
        switch (uploaderId) {
            case 0:
                // MobyPictureUploader throws IllegalStateException here when apiKey is null or
                // empty.
                return new MobyPictureUploader(account, apiKey, mediaType);

            case 1:
                return new TwitterMediaUploader(account, mediaType);

            default:
                PlumeLog.logError(ImageUploaderBuilder.class, "ImageUploader isn't identified: "+ uploaderId);
        }
        return null;
    }
}
