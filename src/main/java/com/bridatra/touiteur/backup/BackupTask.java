/*
 * Shared base for background tasks that work on a fixed set of app preference and database files
 * kept in a backup folder on external storage. Subclasses choose the folder through getBackupDir
 * and get the file list from getBackupFiles.
 */
package com.bridatra.touiteur.backup;

import android.os.AsyncTask;
import android.os.Environment;

import com.bridatra.media.AsyncTaskExecutor;

import java.io.File;
import java.util.ArrayList;

public abstract class BackupTask extends AsyncTask<Object, Void, String> {
	/**
	 * These are the two candidate backup folders under the external storage root; each subclass
	 * decides which one to read or write.
	 */
	static final File plumeBackupDir = new File(Environment.getExternalStorageDirectory() + "/data/plume/backup");
    static final File touiteurBackupDir = new File(Environment.getExternalStorageDirectory() + "/data/touiteur/backup");

	public abstract File getBackupDir();

    /**
     * An AsyncTask can run only once, so once the status has left PENDING any later call does
     * nothing.
     */
    public final void startIfPending() {
        if (getStatus() == Status.PENDING) AsyncTaskExecutor.executeSerially(this);
    }

	/**
	 * Builds new BackupFile objects on every call, so each path is resolved again against the
	 * current app data directory; the first two entries are preferences and the other seven are
	 * databases.
	 */
	public static BackupFile[] getBackupFiles() {
		ArrayList<BackupFile> files = new ArrayList<>();
		files.add(new BackupFile("TouiteurPrefs_v1.xml", false));
		files.add(new BackupFile("InternalPrefs.xml", false));
		files.add(new BackupFile("Touiteur_Accounts_v105.sqlite", true));
		files.add(new BackupFile("Touiteur_Friends_v1.sqlite", true));
		files.add(new BackupFile("mypeers.sqlite", true));
		files.add(new BackupFile("Touiteur_Hashtags.sqlite", true));
		files.add(new BackupFile("TouiteurColumns100.sqlite", true));
		files.add(new BackupFile("TouiteurMutes.sqlite", true));
		files.add(new BackupFile("columnSession2.sqlite", true));
		return files.toArray(new BackupFile[files.size()]);
	}
}
