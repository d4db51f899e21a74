package com.bridatra.touiteur.backup;

import com.bridatra.touiteur.Touiteur;

import java.io.File;

/**
 * a file to be backuped/restored
 */
public final class BackupFile {
	private final boolean isDatabase;
	public String name;
	public File file;

	public BackupFile(String name, boolean isDatabase) {
		this.isDatabase = isDatabase;
		this.name = name;
		File appDataDir = new File(Touiteur.appContext.getApplicationInfo().dataDir);

		// Database files live in the app's "databases" folder; every other name is treated as a
		// shared-preferences XML file.
		if (isDatabase) {
			File dbDir = new File(appDataDir, "databases");
			file = new File(dbDir, name);
		} else {
			File sharedPrefsDir;
			// This fixed folder is tried first, then the app data folder. If neither exists, the
			// parent is null and the path becomes the relative "shared_prefs/<name>".
			File dataDir = new File("/dbdata/databases/com.bridatra.touiteur");
			if (!dataDir.exists()) {
				dataDir = appDataDir;
			}
			if (!dataDir.exists()) {
				dataDir = null;
			}
			sharedPrefsDir = new File(dataDir, "shared_prefs");
			file = new File(sharedPrefsDir, name);
		}
	}

	/**
	 * Specify how this file will be backuped
	 *
	 * @param backupDir the backup folder
	 * @return the file to save in
	 */
	final File resolveIn(File backupDir) {
		// Database copies get a ".db" suffix in the backup folder, e.g. "mypeers.sqlite" becomes
		// "mypeers.sqlite.db"; hasBackupIn looks for that suffixed name.
		if (!isDatabase) {
			return new File(backupDir, file.getName());
		} else {
			return new File(backupDir, file.getName() + ".db");
		}
	}
}
