/*
 * Outbox item that deletes one Facebook message through the account's client by its graph id. Its
 * afterRun then marks that id gone in the local TouitDatabase before running the base afterRun.
 */
package com.bridatra.touiteur.outbox;

import com.bridatra.socialapi.facebook.FacebookAccount;
import com.bridatra.socialapi.facebook.FacebookId;
import com.bridatra.touiteur.TouitDatabase;
import com.bridatra.touiteur.log.PlumeLog;

public class OutemFacebookDeleteMessage extends Outem<FacebookAccount> {

	final FacebookId messageId;

	public OutemFacebookDeleteMessage(int queueGroup, FacebookAccount account, FacebookId messageId) {
		super(queueGroup, account, null);
		this.messageId = messageId;
	}

	@Override
	protected final void execute() throws Throwable {
		PlumeLog.logDebug(OutemFacebookDeleteMessage.class, "Destroying Facebook message " + messageId);
		account.client.removePost(messageId.getGraphId());
	}

	@Override
	protected final void afterRun() {
		TouitDatabase.getInstance().markGone(messageId);
		super.afterRun();
	}
}
