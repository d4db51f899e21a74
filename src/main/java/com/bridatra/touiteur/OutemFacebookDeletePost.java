/*
 * Deletes a Facebook post with FacebookApi.removePost and the account's token secret. After a
 * clean send, postSend removes the same id from TouitDatabase.
 */
package com.bridatra.touiteur;

import com.bridatra.touiteur.log.TouiteurLog;

import com.bridatra.socialapi.facebook.FacebookAccount;
import com.bridatra.socialapi.facebook.FacebookApi;
import com.bridatra.socialapi.facebook.FacebookId;

public class OutemFacebookDeletePost extends Outem {
	/**
	 * Hides Outem's int mId; in this class, mId is the Facebook post id.
	 */
	private final FacebookId mId;

	public OutemFacebookDeletePost(int outemId, FacebookAccount account, FacebookId postId) {
		super(outemId, account, null);
		this.mId = postId;
	}

    @Override
    protected void send() throws Throwable {
		TouiteurLog.d(false, "Destroying Facebook post "+mId);
		FacebookApi.getInstance().removePost(mAccount.getTokenSecret(), mId.getString());
    }
    
    @Override
    protected void postSend() {
		TouitDatabase.getInstance().deleteTouit(mId);
		super.postSend();
    }

}
