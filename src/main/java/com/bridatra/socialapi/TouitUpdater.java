/*
 * Services an update run relies on: touit and hashtag databases, a logger, and download limits per
 * operation type. It also receives notice of each new touit and of errors tied to an account.
 */
package com.bridatra.socialapi;

import com.bridatra.SimpleLogger;

public interface TouitUpdater {

	public void addedNewTouit(TimeStampedTouit status);

	public int getMaxTouitDownload(int operationType);

	public AbstractHashtagDB getDbHashtags();

	public AbstractTouitDB getDbTouits();

	public SimpleLogger getLogger();

	public void onUpdateExceptionOccured(Throwable t, Account relatedAccount);

}
