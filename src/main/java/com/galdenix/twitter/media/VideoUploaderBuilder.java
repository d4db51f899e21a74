/*
 * Chooses the video uploader from the inherited uploaderId: 0 builds a MobyPictureUploader, 1
 * builds a TwitterChunkedVideoUpload, and any other value gives null. The account, apiKey and
 * mediaType it passes on are read from inherited fields.
 */
package com.galdenix.twitter.media;

import com.bridatra.socialapi.twitter.TwitterAccount;

/**
 * @see ImageUploaderBuilder
 *
 */
public class VideoUploaderBuilder extends ImageUploaderBuilder {

    public VideoUploaderBuilder(TwitterAccount viaAccount) {
        super(viaAccount);
    }

    @Override
    public ImageUploader build() {
        ImageUploader imgLoader = null;
        switch (uploaderId) {
            case 0:
                imgLoader = new MobyPictureUploader(account, apiKey, mediaType);
                break;
            case 1:
                imgLoader = new TwitterChunkedVideoUpload(account, mediaType);
                break;
        }
        return imgLoader;
    }
}
