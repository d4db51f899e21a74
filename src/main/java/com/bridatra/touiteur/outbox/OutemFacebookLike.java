/*
 * Queues a like or an unlike of one Facebook post and sends it through the account's client when
 * executed. Once the client reports failure, canRun returns false whatever the base class says.
 */
package com.bridatra.touiteur.outbox;

import com.bridatra.socialapi.facebook.FacebookAccount;
import com.bridatra.socialapi.facebook.FacebookId;
import com.bridatra.touiteur.log.PlumeLog;

public class OutemFacebookLike extends Outem<FacebookAccount> {

	private final FacebookId facebookId;
	private final boolean like;
	/**
	 * Starts true so canRun defers to the base class before the first execute, and is then
	 * overwritten by each client call's result.
	 */
	private boolean succeeded = true;

	public OutemFacebookLike(int id, FacebookAccount account, FacebookId facebookId, boolean like) {
		super(id, account, null);
		this.facebookId = facebookId;
		this.like = like;
	}

	public boolean isLike() {
		return like;
	}

	@Override
	protected void execute() throws Throwable {
		PlumeLog.logDebug(OutemFacebookLike.class, false, (isLike()? "":"Remove ")+"Facebook Like "+facebookId);
		succeeded = account.client.setPostLike(facebookId.getGraphId(), isLike());
	}

	@Override
	public boolean canRun() {
		return succeeded && super.canRun();
	}

	public FacebookId getFacebookId() {
		return facebookId;
	}
}
