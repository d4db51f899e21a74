/*
 * Callbacks for a restore that either fails or finds no backup to restore.
 */
package com.bridatra.touiteur.backup;

public interface RestoreCallback {
	void onFailure();

	void onNoBackupFound();
}
