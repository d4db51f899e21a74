/*
 * Publishes a Facebook wall post, a comment reply, or picture uploads. send() first strips each
 * uploader reference found in the text, then takes one path. With images, each URI becomes a
 * FacebookImage captioned with the text and placed at the location. Otherwise a valid reply id
 * turns the text into a comment, and failing that a plain wall message is posted. mSentStatus
 * keeps the returned post for the comment and wall paths and stays null for images.
 */
package com.bridatra.touiteur;

import android.net.Uri;

import com.bridatra.socialapi.facebook.FacebookAccount;
import com.bridatra.socialapi.facebook.FacebookApi;
import com.bridatra.socialapi.facebook.FacebookId;
import com.bridatra.socialapi.facebook.FacebookImage;
import com.bridatra.socialapi.facebook.FacebookPost;
import com.bridatra.socialapi.facebook.GeoLocation;

import java.net.URL;
import java.util.List;

import twitter4j.media.ImageUpload;

public class OutemFacebookSendPost extends Outem {
	private final FacebookId mReplyId;
	private final GeoLocation mGeo;
	private final List<Uri> mImages;
	private FacebookPost mSentStatus;
	
	protected OutemFacebookSendPost(int outemId, FacebookAccount account, String text, FacebookId reply, GeoLocation geo, List<Uri> images) {
		super(outemId, account, text);
		mReplyId = reply;
		mGeo = geo;
		// An empty list is stored as null, so a non-null mImages always has at least one entry.
		if ( images != null && images.isEmpty() )
			images = null;
		mImages = images;
	}

	@Override
    protected void send() throws Exception {
        // Each uploader found in the text is replaced with an empty string, so uploader references
        // are not posted to Facebook.
        List<ImageUpload> uploaders = UploadPictureFactory.getUploaders(null, mText);
        if ( uploaders != null ) {
            for ( ImageUpload uploader : uploaders ) {
                mText = UploadPictureFactory.replaceUploader(uploader, "", mText);
            }
        }

		if (mImages != null) {
			FacebookImage[] mImageTab = new FacebookImage[mImages.size()];
			for (int i = 0; i < mImages.size(); i++) {
				mImageTab[i] = new FacebookImage(null);
				mImageTab[i].location=mGeo;
				mImageTab[i].name=mText;
				// A null uploader means the resize cap is 150000 or 600000 bytes when resizing
				// applies. The file is null if the copy fails.
				mImageTab[i].sourceFile = Outem.getUploadPictureFile(mImages.get(i), null);
			}
			FacebookApi.getInstance().addImageToWall(mAccount.getTokenSecret(), mImageTab);
		} else if (mReplyId != null && !mReplyId.isInvalid()) {
			FacebookPost myFbPost = new FacebookPost(mReplyId.getString());
			myFbPost.location = mGeo;
			mSentStatus = FacebookApi.getInstance().addComment(mAccount.getTokenSecret(), myFbPost, mText);
		} else {
			FacebookPost myFbPost = new FacebookPost(null);
			myFbPost.message = mText;
			myFbPost.location = mGeo;
			if ( mImages!=null && mImages.get(0)!=null )
				myFbPost.picture = new URL(mImages.get(0).toString());
			mSentStatus = FacebookApi.getInstance().addMessageToWall(mAccount.getTokenSecret(), myFbPost, null);
		}
    }
    
    /**
     * Uses the same test as the comment path in send(), although images take precedence there.
     */
    public boolean isReply() {
    	return mReplyId!=null && !mReplyId.isInvalid();
    }
    
    public Object getStatus() {
    	return mSentStatus;
    }
}
