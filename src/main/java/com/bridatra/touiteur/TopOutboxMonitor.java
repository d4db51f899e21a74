/*
 * Callbacks for watching an outbox: whether any outem is running, and each outem's start, its send
 * result, and a send failure with its service and account.
 */
package com.bridatra.touiteur;

import com.bridatra.socialapi.Account;
import com.bridatra.touiteur.outbox.OutboxService;
import com.bridatra.touiteur.outbox.Outem;

public interface TopOutboxMonitor {
    public void onOutboxHasOutemRunning(boolean hasOutemRunning);

    public void outemStarted(Outem<?> outem);

    public void outemSent(Outem<?> outem, boolean success);

    public void outemSendException(OutboxService outboxService, Outem<?> outem, Throwable tr, Account<?> account);
}
