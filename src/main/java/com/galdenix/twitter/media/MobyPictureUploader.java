/*
 * Sends a file to Mobypicture as a multipart POST holding the API key and the file, then reads the
 * uploaded file's URL from the JSON reply. BaseImageUploader runs the request and handles errors;
 * this class supplies only the request, a shared static response handler and fixed settings:
 * synchronous, no retries and host kind 0.
 */
package com.galdenix.twitter.media;

import android.text.TextUtils;

import co.tophe.BaseResponseHandler;
import co.tophe.ServerException;
import co.tophe.body.HttpBodyMultiPart;
import co.tophe.parser.BodyTransformChain;
import co.tophe.parser.Transformer;

import com.google.gson.annotations.SerializedName;
import com.bridatra.http.twitter.HttpTwitterRequestEcho;
import com.bridatra.socialapi.request.GsonBody;
import com.bridatra.socialapi.twitter.TwitterAccount;

import java.io.File;

/**
 * Upload a file to MobyPicture
 */
final class MobyPictureUploader extends BaseImageUploader {

    private final static BaseResponseHandler<String> responseHandler;
    private final ImageUploader.MediaType mediaType;

    static {
        // The handler is built once for all instances. Gson parses the JSON body into
        // MobyPicturePic, which is then reduced to its media URL. Returning null or an empty URL
        // makes the base class report the upload as failed.
        responseHandler = new BaseResponseHandler<>(BodyTransformChain.createBuilder(new GsonBody<>(MobyPicturePic.class))
                .addDataTransform(new Transformer<MobyPicturePic, String>() {
                    @Override
                    public final String transform(MobyPicturePic data) {
                        if (data != null && data.picture != null)
                            if (!TextUtils.isEmpty(data.picture.mediaURL))
                                return data.picture.mediaURL;
                        return null;
                    }
                })
                .build());
    }

    /**
     * Matches a reply shaped like {"media": {"mediaurl": ...}}; Gson fills only these fields and
     * ignores any other keys.
     */
    static class MobyPicturePic {
        static class PictureData {
            @SerializedName("mediaurl")
            String mediaURL;

            private PictureData() {}
        }

        @SerializedName("media")
        PictureData picture;

        private MobyPicturePic() {}
    }

    private final String apiKey;

    MobyPictureUploader(TwitterAccount account, String apiKey, ImageUploader.MediaType mediaType) {
        super(account);
        // Fails at construction, so a missing key is caught before any request is built.
        if (TextUtils.isEmpty(apiKey))
            throw new IllegalStateException("we need an API key for Mobypicture");
        this.apiKey = apiKey;
        this.mediaType = mediaType;
    }

    @Override
    public final boolean isSynchronous() {
        return true;
    }

    @Override
    public final int getRetryCount() {
        return 0;
    }

    @Override
    public final MediaType getMediaType() {
        return mediaType;
    }

    @Override
    public final int getHostKind() {
        return 0;
    }

    @Override
    protected final HttpTwitterRequestEcho<String, ServerException> buildRequest(File assetFile, String mimeType) {
        final String message = null;
        // 3 matches the most parts added below: key, message and media.
        HttpBodyMultiPart postData = new HttpBodyMultiPart(3);
        postData.add("key", apiKey);
        if (!TextUtils.isEmpty(message))
            postData.add("message", message);
        postData.addFile("media", assetFile, mimeType);

        HttpTwitterRequestEcho.Builder<String, ServerException> rbuilder = new HttpTwitterRequestEcho.Builder<String, ServerException>(account);
        rbuilder.setBody(postData);
        rbuilder.setUrl("https://api.mobypicture.com/2.0/upload.json");
        rbuilder.setResponseHandler(responseHandler);
        return rbuilder.build();
    }
}
