package com.bridatra.touiteur.outbox;

import com.bridatra.socialapi.twitter.TwitterAccount;
import com.galdenix.twitter.media.ImageUploader;

import java.util.List;

/**
 * The media placeholders put in a composed text under the names the composer, the outbox items and
 * the media attacher use; the placeholders and their uploaders are those of UploadPictureFactory.
 */
public final class MediaUrls {

    private MediaUrls() {
    }

    /**
     * the placeholder for a new picture or video, for the media host the user chose
     */
    public static String getPhotoUrl(boolean isVideo) {
        return UploadPictureFactory.getPictureString(false, isVideo);
    }

    public static String getPhotoUrl(boolean isVideo, boolean useAlternativeService) {
        return UploadPictureFactory.getPictureString(false, isVideo, useAlternativeService);
    }

    /**
     * the text without any media placeholder
     */
    public static String stripMediaUrls(String text) {
        return UploadPictureFactory.removePictureLinks(text);
    }

    /**
     * one uploader for each placeholder of the text, in the order they appear
     */
    public static List<ImageUploader> extractMedia(TwitterAccount account, String text) {
        return UploadPictureFactory.getUploaders(account, text);
    }

    public static List<ImageUploader> extractMedia(TwitterAccount account, String text, boolean forDM) {
        return UploadPictureFactory.getUploaders(account, text, forDM);
    }

    /**
     * the uploaders of the placeholders of a direct message
     */
    public static List<ImageUploader> mediaForUrl(TwitterAccount account, String text) {
        return UploadPictureFactory.getUploaders(account, text, true);
    }

    /**
     * puts the URL of the uploaded media in place of the first placeholder of that uploader
     */
    public static String replaceMediaUrl(ImageUploader uploader, String mediaUrl, String text) {
        return UploadPictureFactory.replaceUploader(uploader, mediaUrl, text);
    }

    public static String removeUrls(String text, String[] urls) {
        return UploadPictureFactory.cleanUploader(text, urls);
    }
}
