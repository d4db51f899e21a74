/*
 * Uploads a file through a request that each subclass builds, and returns the URL the server
 * reports. uploadFile runs buildRequest and executes the request with an HttpEngine. Any failure,
 * including an empty URL, becomes an HttpException that carries the request and whatever response
 * was received. Subclasses supply only the request and its response handler, and they share the
 * account given at construction to build it.
 */
package com.galdenix.twitter.media;

import android.text.TextUtils;

import co.tophe.HttpEngine;
import co.tophe.HttpException;
import co.tophe.ServerException;

import com.bridatra.http.twitter.HttpTwitterRequestEcho;
import com.bridatra.socialapi.twitter.TwitterAccount;

import java.io.File;

/**
 * Common code for different media uploaders, based on SignedBuilder
 */
public abstract class BaseImageUploader implements ImageUploader {

    protected final TwitterAccount account;

    protected BaseImageUploader(TwitterAccount account) {
        this.account = account;
    }

    /**
     * The request's response handler must yield the uploaded file's URL; a null or empty result is
     * reported below as a failed upload.
     */
    protected abstract HttpTwitterRequestEcho<String, ServerException> buildRequest(File assetFile, String mimeType);

    /**
     * Utility method to execute the upload request
     *
     * @param assetFile file to send along the request
     * @param mimeType MIME type of the file
     * @return the URL of the uploaded file
     * @throws HttpException
     */
    private String uploadAndGetUrl(File assetFile, String mimeType) throws HttpException {
        HttpTwitterRequestEcho<String, ServerException> request = buildRequest(assetFile, mimeType);
        HttpEngine<String, ServerException> engine = new HttpEngine.Builder<String>()
                .setTypedRequest(request)
                .build();
        try {
            String url = engine.call();
            // The UploadException thrown here is a RuntimeException, so the Throwable branch below
            // catches it and rethrows it as an HttpException.
            if (TextUtils.isEmpty(url))
                throw new UploadException("image upload failed with no URL for " + assetFile);
            return url;
        } catch (ServerException e) {
            // ServerException is caught before the general branch so that its server error text
            // ends up in the message.
            HttpException.Builder builder = new HttpException.Builder(request, engine.getHttpResponse());
            builder.setCause(e);
            builder.setErrorMessage("Failed to upload " + assetFile + " serverError=" + e.getServerError());
            throw builder.build();
        } catch (Throwable e) {
            HttpException.Builder builder = new HttpException.Builder(request, engine.getHttpResponse());
            builder.setCause(e);
            builder.setErrorMessage("Failed to upload " + assetFile);
            throw builder.build();
        }
    }

    @Override
    public final String uploadFile(File assetFile, String mimeType) throws HttpException {
        return uploadAndGetUrl(assetFile, mimeType);
    }

    @Override
    public final int getServiceId() {
        return 20000001;
    }

}
