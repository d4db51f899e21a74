/*
 * Uploads a media file to Twitter in a single request built by the account's client and returns
 * the media id as a string. A null result or an id of 0 is a failure, and so is a Twitter error;
 * both become TemporaryPictureUploadFailure, which is then caught by the general handler and
 * rethrown as an HttpException. Any other error is also wrapped in an HttpException. It reports
 * itself as synchronous, with a retry count of 0.
 */
package com.galdenix.twitter.media;

import co.tophe.HttpEngine;
import co.tophe.HttpException;

import com.bridatra.http.twitter.HttpTwitterRequest;
import com.bridatra.http.twitter.TwitterException;
import com.bridatra.socialapi.twitter.TwitterAccount;
import com.bridatra.touiteur.TwitterConfig;
import com.galdenix.twitter.TwitterClient;

import java.io.File;

public class TwitterMediaUploader implements ImageUploader {
	/**
	 * 3600 * 1000 = 3,600,000 milliseconds, one hour.
	 */
	public static final long TWITTER_UPLOADED_MEDIA_LIFETIME = 3600 * 1000;
	TwitterAccount account;

    private MediaType mediaType;

    protected TwitterMediaUploader(TwitterAccount account, MediaType mediaType) {
		this.account = account;
        this.mediaType = mediaType;
	}

	@Override
	public String uploadFile(File file, String fileType) throws HttpException {
        HttpTwitterRequest<TwitterClient.TwitterPostMedia> upload = account.getClient().postImageRequest(file, fileType);
		final HttpEngine mediaTask = new HttpEngine.Builder<>().setTypedRequest(upload).build();
		try {
			TwitterClient.TwitterPostMedia imageResult = (TwitterClient.TwitterPostMedia) mediaTask.call();
			// The failure thrown here is caught again by the handlers of this same try.
			if (null == imageResult || imageResult.id == 0)
                throw new TemporaryPictureUploadFailure("image upload failed with no media ID for " + file + " media:"+imageResult);
            else
                return String.valueOf(imageResult.id);
		} catch (TwitterException e) {
            throw new TemporaryPictureUploadFailure("image upload failed for " + file, e);
        } catch (Throwable e) {
			// unknown error
			HttpException.Builder builder = new HttpException.Builder(upload, mediaTask.getHttpResponse());
			builder.setCause(e);
			builder.setErrorMessage("Failed to upload "+file);
			throw builder.build();
		}
	}

	@Override
    public int getHostKind() {
        return 1;
    }

	@Override
    public int getServiceId() {
		// Preferences are refreshed and read again on each call.
		return TwitterConfig.refreshPreferences().getInt(TwitterConfig.PhotoSizeLimit);
	}

    @Override
    public boolean isSynchronous() {
        return true;
    }

	@Override
	public MediaType getMediaType() {
		return mediaType;
	}

	@Override
	public int getRetryCount() {
		return 0;
	}

}
