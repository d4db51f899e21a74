/*
 * Posts a text message to another user's Facebook wall. The constructor rejects null text and a
 * null or empty recipient with NullPointerException. send() strips uploader references from the
 * text, then calls addMessageToWall with the recipient id as the target, and the returned post is
 * kept for getStatus().
 */
package com.bridatra.touiteur;

import android.net.Uri;
import android.text.TextUtils;

import com.bridatra.socialapi.facebook.FacebookAccount;
import com.bridatra.socialapi.facebook.FacebookApi;
import com.bridatra.socialapi.facebook.FacebookException;
import com.bridatra.socialapi.facebook.FacebookPost;

import java.util.List;

import org.json.JSONException;

import twitter4j.media.ImageUpload;

public class OutemFacebookSendWallPost extends Outem {
	private final String mRecipientUserId;
	private final List<Uri> mImages;
	private FacebookPost mSentStatus;
	
	protected OutemFacebookSendWallPost(int outemId, FacebookAccount account, String text, String recipientUserId, List<Uri> images) {
		super(outemId, account, text);
		if ( text == null)
			throw new NullPointerException();
		if ( TextUtils.isEmpty(recipientUserId) )
			throw new NullPointerException();
		mRecipientUserId = recipientUserId;
		// Empty image lists become null, as in OutemFacebookSendPost.
		if ( images != null && images.isEmpty() )
			images = null;
		mImages = images;
	}

	@Override
    protected void send() throws FacebookException, JSONException {
        // Each uploader found is replaced with an empty string before posting.
        List<ImageUpload> uploaders = UploadPictureFactory.getUploaders(null, mText);
        if ( uploaders != null ) {
            for ( ImageUpload uploader : uploaders ) {
                mText = UploadPictureFactory.replaceUploader(uploader, "", mText);
            }
        }
        
        FacebookPost myFbPost = new FacebookPost(null);
        myFbPost.message = mText;
		mSentStatus = FacebookApi.getInstance().addMessageToWall(mAccount.getTokenSecret(), myFbPost, mRecipientUserId);
    }
    
    public Object getStatus() {
    	return mSentStatus;
    }
}
