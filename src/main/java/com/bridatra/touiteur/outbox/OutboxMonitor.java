/*
 * Callbacks for outbox progress: an outem starting to send and being sent, a boolean about whether
 * an outem is running, and send failures with the service and account involved.
 */
package com.bridatra.touiteur.outbox;

import android.content.Context;

import com.bridatra.socialapi.Account;

public interface OutboxMonitor {
	void outemStartSending(Context context, Outem<?> outem);

	void outemSent(Context context, Outem<?> outem);

	void onOutboxHasOutemRunning(boolean empty);

	void outemSendException(OutboxService outboxService, Outem<?> outem, Throwable e, Account<?> connection);
}
