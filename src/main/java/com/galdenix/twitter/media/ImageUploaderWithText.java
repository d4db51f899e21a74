/*
 * Uploads a file with optional text through a request that a subclass builds, runs it on an
 * HttpEngine and returns the server's string answer as the picture path. Subclasses only supply
 * getUploadRequest. upload is final, so the error handling is the same for every subclass.
 * uploadFile is the path without text and passes null as the text.
 */
package com.galdenix.twitter.media;

import android.text.TextUtils;

import co.tophe.HttpEngine;
import co.tophe.HttpException;
import co.tophe.ServerException;

import com.bridatra.http.twitter.HttpTwitterRequestEcho;
import com.bridatra.socialapi.twitter.TwitterAccount;

import java.io.File;

public abstract class ImageUploaderWithText implements ImageUploader {
    protected final TwitterAccount account;

    protected ImageUploaderWithText(TwitterAccount account) {
        this.account = account;
    }
    
    /**
     * Called once per upload. The request must parse its response into a String, which upload
     * treats as the picture path.
     */
    protected abstract HttpTwitterRequestEcho<String,ServerException> getUploadRequest(File file, String fileType, String text);
	
	public final String upload(File file, String fileType, String text) throws HttpException {
		HttpTwitterRequestEcho<String,ServerException> moby = getUploadRequest(file, fileType, text);
		final HttpEngine mobyTask = new HttpEngine.Builder<>().setTypedRequest(moby).build();
		try {
			String picturePath = (String) mobyTask.call();
			// A null or empty answer counts as a failure. The exception thrown here is itself
			// caught by one of the handlers below and rethrown as an HttpException.
			if (TextUtils.isEmpty(picturePath))
				throw new TemporaryPictureUploadFailure("image upload failed with no URL for " + file);
			return picturePath;
		} catch (ServerException e) {
			// The response is taken from the engine, so the HttpException carries whatever
			// response arrived, together with the server's error text in its message.
			HttpException.Builder builder = new HttpException.Builder(moby, mobyTask.getHttpResponse());
			builder.setCause(e);
			builder.setErrorMessage("Failed to upload "+file + " serverError="+e.getServerError());
			throw builder.build();
		} catch (Throwable e) {
			// unknown error
			HttpException.Builder builder = new HttpException.Builder(moby, mobyTask.getHttpResponse());
			builder.setCause(e);
			builder.setErrorMessage("Failed to upload "+file);
			throw builder.build();
		}
	}

    @Override
    public String uploadFile(File file, String fileType) throws HttpException {
        return upload(file, fileType, null);
    }

	@Override
    public int getServiceId() {
		return 20000001;
	}
}
