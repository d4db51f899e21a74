/*
 * Adds or removes a Facebook like depending on the create flag. The boolean that FacebookApi
 * returns is kept, so isSuccess() needs both that result and Outem's own send outcome.
 */
package com.bridatra.touiteur;

import com.bridatra.touiteur.log.TouiteurLog;

import com.bridatra.socialapi.facebook.FacebookAccount;
import com.bridatra.socialapi.facebook.FacebookApi;
import com.bridatra.socialapi.facebook.FacebookId;

public class OutemFacebookLike extends Outem {
	/**
	 * Starts true; if send() throws, mSent is false, so isSuccess() is false anyway.
	 */
	private boolean isSuccess = true;
	private final boolean mCreate;
	private final FacebookId mId;

	public OutemFacebookLike(int outemId, FacebookAccount account, FacebookId id, boolean create) {
		super(outemId, account, null);
		mId = id;
		mCreate = create;
	}

	public boolean isCreate() {
		return mCreate;
	}

    @Override
    protected void send() throws Throwable {
		TouiteurLog.d(false, (isCreate()?"":"Remove ")+"Facebook Like "+mId);
		if ( isCreate() ) {
			isSuccess = FacebookApi.getInstance().addLike(mAccount.getTokenSecret(), mId.getString());
		} else {			
			isSuccess = FacebookApi.getInstance().removeLike(mAccount.getTokenSecret(), mId.getString());
		}
    }
    
    @Override
    public boolean isSuccess() {
    	return isSuccess && super.isSuccess();
    }
    
    public FacebookId getPostId() {
    	return mId;
    }
}
