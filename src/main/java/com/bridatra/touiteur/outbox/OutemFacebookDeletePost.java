/*
 * Outbox item that deletes one Facebook post by its graph id, using the same client call as
 * message deletion. Its afterRun then marks the post id gone in TouitDatabase before running the
 * base afterRun.
 */
package com.bridatra.touiteur.outbox;

import com.bridatra.socialapi.facebook.FacebookAccount;
import com.bridatra.socialapi.facebook.FacebookId;
import com.bridatra.touiteur.TouitDatabase;
import com.bridatra.touiteur.log.PlumeLog;

public class OutemFacebookDeletePost extends Outem<FacebookAccount> {

	final FacebookId postId;

	public OutemFacebookDeletePost(int queueGroup, FacebookAccount account, FacebookId postId) {
		super(queueGroup, account, null);
		this.postId = postId;
	}

	@Override
	protected final void execute() throws Throwable {
		PlumeLog.logDebug(OutemFacebookDeletePost.class, "Destroying Facebook post " + postId);
		account.client.removePost(postId.getGraphId());
	}

	@Override
	protected final void afterRun() {
		TouitDatabase.getInstance().markGone(postId);
		super.afterRun();
	}
}
