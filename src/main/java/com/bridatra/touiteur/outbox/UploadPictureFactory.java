/*
 * Handles placeholder media tags in a status text: it picks which placeholder to insert from the
 * media host preference, scans a text to build one uploader per placeholder found, then swaps each
 * placeholder for the uploaded URL or strips them all. getUploaders returns uploaders in the order
 * their tags appear, and replaceUploader replaces the first remaining matching tag, so filling
 * tags one by one follows the text order. TwitterStatusUploader uploads nothing itself, and its
 * uploadFile always throws.
 */
package com.bridatra.touiteur.outbox;

import co.tophe.HttpException;

import com.bridatra.http.twitter.HttpTwitterRequest;
import com.bridatra.preferences.FontScale;
import com.bridatra.socialapi.twitter.TwitterAccount;
import com.bridatra.touiteur.TwitterConfig;
import com.bridatra.touiteur.UserPreferences;
import com.bridatra.touiteur.log.TouiteurLog;
import com.galdenix.twitter.media.ImageUploader;
import com.galdenix.twitter.media.ImageUploaderBuilder;
import com.galdenix.twitter.media.VideoUploaderBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class UploadPictureFactory {
    /**
     * Scanned by getUploaders and stripped by cleanAllUploaders and removePictureLinks;
     * replaceUploader indexes this array by media type value, so the order of the entries matters.
     */
    public static final String[] UPLOADER_TAGS = {"http://moby.to/xxxxxx", "http://moby.to/vvvvvv", "https://pic.twitter.com/xxxxxxxx", "https://pic.twitter.com/vvvvvvvv"};
    public static final String MOBYPICTURE_TAG = "http://moby.to/xxxxxx";
    public static final String MOBYPICTURE_VIDEO_TAG = "http://moby.to/vvvvvv";
    public static final String TWITTER_TAG = "https://pic.twitter.com/xxxxxxxx";
    public static final String TWITTER_TAG_OLD = "http://pic.twitter.com/xxxxxxxx";
    public static final String TWITTER_VIDEO_TAG = "https://pic.twitter.com/vvvvvvvv";
    public static final String[] VIDEO_UPLOADER_TAGS = {MOBYPICTURE_TAG, TWITTER_TAG};

    public static String getPictureString(boolean canSendInTwitterDM, boolean isVideo) {
        return getPictureString(canSendInTwitterDM, isVideo, false);
    }

    /**
     * The host comes from the MediaHost preference, except that an image with canSendInTwitterDM
     * set always uses Mobyto. useOtherService overrides the host with the Mobypicture tags.
     * Example: isVideo true, preference Twitter and useOtherService false give TWITTER_VIDEO_TAG.
     */
    public static String getPictureString(boolean canSendInTwitterDM, boolean isVideo, boolean useOtherService) {
        String tag = null;
        FontScale preferences = UserPreferences.getInstance();
        UserPreferences.MediaHostMode photoUploadService;
        
        if (isVideo) {
            photoUploadService = (UserPreferences.MediaHostMode) preferences.getStringEnum(UserPreferences.MediaHost);
        } else {
            if (canSendInTwitterDM) {
                photoUploadService = UserPreferences.MediaHostMode.Mobyto;
            } else {
                photoUploadService = (UserPreferences.MediaHostMode) preferences.getStringEnum(UserPreferences.MediaHost);
            }
        }
        TouiteurLog.v(UploadPictureFactory.class, "using photo host:"+ photoUploadService);
        if (useOtherService) {
            if (isVideo) {
                tag = MOBYPICTURE_VIDEO_TAG;
            } else {
                tag = MOBYPICTURE_TAG;
            }
        } else {
            if (photoUploadService == UserPreferences.MediaHostMode.Twitter) {
                tag = isVideo ? TWITTER_VIDEO_TAG : TWITTER_TAG;
            } else if (photoUploadService == UserPreferences.MediaHostMode.Mobyto) {
                tag = isVideo ? MOBYPICTURE_VIDEO_TAG : MOBYPICTURE_TAG;
            }
        }
        // Reached only when useOtherService is false and the host is neither Twitter nor Mobyto;
        // the error is logged and null is returned to the caller.
        if (tag == null)
            TouiteurLog.e(UploadPictureFactory.class, "Unknown media service "+ photoUploadService);

        return tag;
    }

    public static boolean isSupportedVideoFile(String path) {
        // Case-sensitive suffix check, so "clip.MP4" is not accepted.
        return path.endsWith(".3gp") || path.endsWith(".3gpp") || path.endsWith(".mp4");
    }

    public static List<ImageUploader> getUploaders(TwitterAccount connection, String twit) {
        return getUploaders(connection, twit, false);
    }

    /**
     * Each pass of the loop finds the earliest occurrence of any UPLOADER_TAGS entry after the
     * previous match and adds at most one uploader for it; the loop ends when no tag is left.
     */
    public static List<ImageUploader> getUploaders(TwitterAccount connection, String twit, boolean forDM) {
        String tag;
        int lastTagIndex = 0;
        List<ImageUploader> uploaders = new ArrayList<ImageUploader>();

        do {
            tag = null;
            // lastTagIndex is the absolute offset just past the last matched tag, so each search
            // sees only the rest of the text.
            String tempTwit = twit.substring(lastTagIndex);
            int index = -1;
            for (int i = 0; i < UPLOADER_TAGS.length; i++) {
                int newIndex = tempTwit.indexOf(UPLOADER_TAGS[i]);
                // Keeps the smallest index over all tags, so the placeholder earliest in the text
                // is handled first whatever its position in the array.
                if (newIndex != -1 && (index == -1 || newIndex < index)) {
                    tag = UPLOADER_TAGS[i];
                    index = newIndex;
                }
            }

            if (tag != null) {
                ImageUploaderBuilder imgUploaderBuilder = null;
                VideoUploaderBuilder videoUploaderBuilder = null;

                // For a direct message every tag, image or video, gets a Mobypicture image
                // uploader.
                if (forDM) {
                    imgUploaderBuilder = new ImageUploaderBuilder(connection);
                    imgUploaderBuilder.selectAPI(0, "YOUR_MOBYPICTURE_API_KEY", ImageUploader.MediaType.MEDIA_TYPE_MOBIPICTURE_IMAGE);
                } else if (TWITTER_TAG_OLD.equals(tag)) {
                    uploaders.add(new TwitterStatusUploader(connection));
                } else if (MOBYPICTURE_TAG.equals(tag)) {
                    imgUploaderBuilder = new ImageUploaderBuilder(connection);
                    imgUploaderBuilder.selectAPI(0, "YOUR_MOBYPICTURE_API_KEY", ImageUploader.MediaType.MEDIA_TYPE_MOBIPICTURE_IMAGE);
                } else if (MOBYPICTURE_VIDEO_TAG.equals(tag)) {
                    videoUploaderBuilder = new VideoUploaderBuilder(connection);
                    videoUploaderBuilder.selectAPI(0, "YOUR_MOBYPICTURE_API_KEY", ImageUploader.MediaType.MEDIA_TYPE_MOBYPICTURE_VIDEO);
                } else if (TWITTER_TAG.equals(tag)) {
                    imgUploaderBuilder = new ImageUploaderBuilder(connection);
                    imgUploaderBuilder.selectAPI(1, null, ImageUploader.MediaType.MEDIA_TYPE_TWITTER_IMAGE);
                } else if (TWITTER_VIDEO_TAG.equals(tag)) {
                    videoUploaderBuilder = new VideoUploaderBuilder(connection);
                    videoUploaderBuilder.selectAPI(1, null, ImageUploader.MediaType.MEDIA_TYPE_TWITTER_VIDEO);
                }

                // A builder that returns null adds nothing, so the list can hold fewer uploaders
                // than tags found.
                if (imgUploaderBuilder != null) {
                    ImageUploader uploader = imgUploaderBuilder.build();
                    if (uploader != null) {
                        uploaders.add(uploader);
                    }
                } else if (videoUploaderBuilder != null) {
                    ImageUploader uploader = videoUploaderBuilder.build();
                    if (uploader != null) {
                        uploaders.add(uploader);
                    }
                }
                lastTagIndex += index + tag.length();
            }
        } while (tag != null);

        return uploaders;
    }

    /**
     * A null text gives an empty string; a null or empty uploader list leaves the text unchanged.
     */
    public static String cleanUploader(String inText, String[] uploaders) {
        if (inText == null) {
            inText = "";
        } else {
            if (uploaders == null || uploaders.length == 0) {
                return inText;
            } else {
                // Each entry is used as a regular expression by replaceAll, and every match is
                // removed.
                for (int i = 0; i < uploaders.length; i++) {
                    // we replace the tag by nothing
                    inText = inText.replaceAll(uploaders[i], "");
                }
            }
        }

        return inText;
    }

    /**
     * Same removal as cleanUploader applied to all UPLOADER_TAGS; a null text gives an empty
     * string.
     */
    public static String cleanAllUploaders(String inText) {
        if (inText == null) {
            inText = "";
        } else {
            for (String uploader : UPLOADER_TAGS) {
                inText = inText.replaceAll(uploader, "");
            }
        }

        return inText;
    }

    public static String replaceUploader(ImageUploader mUploader, String inImgUrl, String inText) {
        // TwitterStatusUploader reports host kind -1, so it always passes and maps to TWITTER_TAG;
        // other uploaders need a host kind below the tag count and pick their tag by media type
        // value.
        if (mUploader.getHostKind() < UPLOADER_TAGS.length) {
            // we replace the tag by the url of the image
            String tag = (mUploader instanceof TwitterStatusUploader) ? TWITTER_TAG : UPLOADER_TAGS[mUploader.getMediaType().getValue()];
            // A null URL removes the tag instead of inserting text; only the first occurrence is
            // replaced, so repeated calls fill the tags in text order.
            String imageTag = inImgUrl == null ? "" : inImgUrl;
            inText = inText.replaceFirst(tag, imageTag);
        }
        return inText;
    }

    /**
     * For a direct message every old or new Twitter image tag becomes a Mobypicture image tag.
     * Otherwise only the first kind found among new image, old image and video tags is handled,
     * and all but its last occurrence become Mobypicture image tags. Example: with two TWITTER_TAG
     * occurrences the first is replaced and the second stays.
     */
    public static String cleanTwitter(String twit, boolean forDM) {
        if (forDM) {
            twit = twit.replaceAll(TWITTER_TAG_OLD, MOBYPICTURE_TAG);
            twit = twit.replaceAll(TWITTER_TAG, MOBYPICTURE_TAG);
        } else if (twit.contains(TWITTER_TAG)) {
            // Stops once the first and last occurrence are the same, leaving exactly one.
            while (twit.indexOf(TWITTER_TAG) != twit.lastIndexOf(TWITTER_TAG)) {
                twit = twit.replaceFirst(TWITTER_TAG, MOBYPICTURE_TAG);
            }
        } else if (twit.contains(TWITTER_TAG_OLD)) {
            while (twit.indexOf(TWITTER_TAG_OLD) != twit.lastIndexOf(TWITTER_TAG_OLD)) {
                twit = twit.replaceFirst(TWITTER_TAG_OLD, MOBYPICTURE_TAG);
            }
        } else if (twit.contains(TWITTER_VIDEO_TAG)) {
            while (twit.indexOf(TWITTER_VIDEO_TAG) != twit.lastIndexOf(TWITTER_VIDEO_TAG)) {
                twit = twit.replaceFirst(TWITTER_VIDEO_TAG, MOBYPICTURE_TAG);
            }
        }
        return twit;
    }

    public static String removePictureLinks(String twit) {
        for (String linkTag : UPLOADER_TAGS) {
            // Unlike cleanAllUploaders this replaces literal text, and a null text throws
            // NullPointerException here.
            twit = twit.replace(linkTag, "");
        }
        return twit;
    }

    /**
     * Special "uploader" which doesn't actually upload anything but instead sets a marker in the
     * status update so Twitter will do the upload and append the new picture to the status update
     */
    static class TwitterStatusUploader implements ImageUploader {
        private final TwitterAccount account;

        public TwitterStatusUploader(TwitterAccount twitterAccount) {
            account = twitterAccount;
        }

        @Override
        public int getHostKind() {
            // The negative value always passes the host kind check in replaceUploader, which then
            // maps this uploader to TWITTER_TAG.
            return -1;
        }

        @Override
        public MediaType getMediaType() {
            return MediaType.MEDIA_TYPE_UNKNOWN;
        }

        @Override
        public int getServiceId() {
            // Returns the PhotoSizeLimit value, read through TwitterConfig.refreshPreferences() on
            // each call.
            return TwitterConfig.refreshPreferences().getInt(TwitterConfig.PhotoSizeLimit);
        }

        @Override
        public boolean isSynchronous() {
            return true;
        }

        @Override
        public int getRetryCount() {
            return 0;
        }

        @Override
        public String uploadFile(File sourceFile, String str) throws HttpException {
            // The request is built only to attach to the exception; nothing is sent, and each call
            // ends in an HttpException whose cause is an IllegalStateException.
            HttpTwitterRequest request = (HttpTwitterRequest) ((HttpTwitterRequest.Builder) new HttpTwitterRequest.Builder<>(null).setUrl("picture_upload")).build();
            throw new HttpException.Builder(request, null).setCause(new IllegalStateException("Use the Twitter status update to send pictures")).build();
        }
    };
}
