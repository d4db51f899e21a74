/*
 * Removes a Facebook message through FacebookApi.removePost using the account's token secret.
 * After a successful send, the matching entry is deleted from TouitDatabase on the thread Outem
 * starts for postSend.
 */
package com.bridatra.touiteur;

import com.bridatra.touiteur.log.TouiteurLog;

import com.bridatra.socialapi.facebook.FacebookAccount;
import com.bridatra.socialapi.facebook.FacebookApi;
import com.bridatra.socialapi.facebook.FacebookId;

public class OutemFacebookDeleteMessage extends Outem {
	/**
	 * Hides Outem's int mId; in this class, mId is the Facebook message id.
	 */
	private final FacebookId mId;

	public OutemFacebookDeleteMessage(int outemId, FacebookAccount account, FacebookId messageId) {
		super(outemId, account, null);
		this.mId = messageId;
	}

    @Override
    protected void send() throws Throwable {
        TouiteurLog.d(false, "Destroying Facebook message "+mId);
		FacebookApi.getInstance().removePost(mAccount.getTokenSecret(), mId.getString());
    }
    
    @Override
    protected void postSend() {
		TouitDatabase.getInstance().deleteTouit(mId);
		super.postSend();
    }

}
