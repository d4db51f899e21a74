/*
 * Outbox item that publishes text on the account's own Facebook feed, either as a photo post, a
 * photo batch or a comment. execute first strips every upload placeholder from the text. It then
 * picks the client call from the number of media URIs and from the reply target.
 */
package com.bridatra.touiteur.outbox;

import android.net.Uri;

import com.bridatra.socialapi.GeoLocation;
import com.bridatra.socialapi.facebook.FacebookAccount;
import com.bridatra.socialapi.facebook.FacebookGraphId;
import com.bridatra.socialapi.facebook.FacebookId;
import com.bridatra.touiteur.pictures.PictureUtils;
import com.galdenix.twitter.media.ImageUploader;
import com.galdenix.twitter.media.UploadException;

import java.io.File;
import java.util.List;

public class OutemFacebookSendPost extends Outem<FacebookAccount>  {
	private Uri[] mediaUris;
	private GeoLocation geoLocation;
	private FacebookGraphId resultId;
	private FacebookId replyToId;

	@Override
	protected final void execute() throws Exception {
		final List<ImageUploader> mediaTags = UploadPictureFactory.getUploaders(null, text, false);
		for (ImageUploader media : mediaTags) {
			text = UploadPictureFactory.replaceUploader(media, "", text);
		}
		// Exactly one URI sends the text and the picture in a single call. Two or more go through
		// addImagesToMyPhotos with null as its first argument.
		if (mediaUris.length == 1) {
			File mediaFile = PictureUtils.getUploadableFile(mediaUris[0], null);
			resultId = account.client.postToMyFeed(text, geoLocation, mediaFile);
		} else if (mediaUris.length>0) {
			File[] mediaFiles = new File[mediaUris.length];
			for (int i=0; i<mediaUris.length; i++) {
				mediaFiles[i] = PictureUtils.getUploadableFile(mediaUris[i], null);
				// Any URI that yields no uploadable file aborts the batch before anything is sent.
				if (mediaFiles[i] == null) {
					throw new UploadException("failed to upload "+mediaUris[i]);
				}
			}
			account.client.addImagesToMyPhotos(null, geoLocation, mediaFiles);
		} else if (replyToId==null || replyToId.isInvalid()) {
			resultId = account.client.postToMyFeed(text, geoLocation);
		} else {
			resultId = account.client.addComment(replyToId.getGraphId(), text, null);
		}
	}

	protected OutemFacebookSendPost() {
		super(null);
	}
}
