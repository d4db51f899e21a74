package com.galdenix.twitter.media;

import co.tophe.HttpException;

import java.io.File;

public interface ImageUploader {

    /**
     * Upload the given file
     *
     * @param assetFile file to upload
     * @param mimeType MIME type of the file
     * @return the URL of the uploaded file
     * @throws HttpException
     */
    String uploadFile(File assetFile, String mimeType) throws HttpException;

    /**
     * @return the service code
     */
    int getServiceId();

    /**
     * @return number of retries if the upload fails
     */
    int getRetryCount();

    /**
     * @return true if the upload is synchronous
     */
    boolean isSynchronous();

    /**
     * The value field holds the code for each type; MEDIA_TYPE_UNKNOWN is -1, and the known types
     * run from 0 to 3.
     */
    public enum MediaType {
        MEDIA_TYPE_UNKNOWN(-1),
        MEDIA_TYPE_MOBIPICTURE_IMAGE(0),
        MEDIA_TYPE_MOBYPICTURE_VIDEO(1),
        MEDIA_TYPE_TWITTER_IMAGE(2),
        MEDIA_TYPE_TWITTER_VIDEO(3);

        public int value;

        private MediaType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * @return the MediaType for this picture host
     */
    MediaType getMediaType();

    /**
     * @return the kind of host the file goes to: 0 Mobypicture, 1 Twitter
     */
    int getHostKind();
}
