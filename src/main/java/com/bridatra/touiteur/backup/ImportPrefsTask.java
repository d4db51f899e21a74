/*
 * Copies saved settings files from a backup directory on external storage back onto their system
 * paths, then exits the app. It runs in three steps: onPreExecute shows a progress dialog,
 * doInBackground picks the source directory and copies each storage entry, and onPostExecute
 * dismisses the dialog, shows the returned message and schedules the exit. canImport lets callers
 * check beforehand for a readable, non-empty backup in either directory.
 */
package com.bridatra.touiteur.backup;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Environment;

import com.bridatra.AppExit;
import com.bridatra.touiteur.PlumeToaster;
import com.bridatra.touiteur.R;
import com.bridatra.touiteur.Touiteur;
import com.bridatra.touiteur.log.TouiteurLog;
import com.bridatra.touiteur.pictures.FileUtils;

import java.io.File;
import java.io.IOException;

public class ImportPrefsTask extends AbstractBackupTask {

	private final Activity activity;
	private final ProgressDialog progressDialog;

	public ImportPrefsTask(Activity activity) {
		this.activity = activity;
		this.progressDialog = new ProgressDialog(this.activity);
	}

	@Override
	// can use UI thread here
	protected void onPreExecute() {
		this.progressDialog.setMessage(this.activity.getText(R.string.msg_importing));
		this.progressDialog.show();
	}

	@Override
	public File getPath() {
		// The fallback is chosen only when the primary directory is absent and the fallback is a
		// directory; otherwise the primary is returned even if it does not exist.
		if (!primaryBackupDir.exists() && fallbackBackupDir.isDirectory()) {
			return fallbackBackupDir;
		}
		return primaryBackupDir;
	}

	@Override
	// automatically done on worker thread (separate from UI thread)
	protected String doInBackground(final Object... params) {
		final String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			return activity.getString(R.string.sdcard_missing);
		}
		final File srcPath = getPath();
		// Missing or unreadable files are skipped with a warning, so a partial backup still
		// imports what exists. The first copy failure stops the loop and returns an error message,
		// while files copied earlier stay replaced.
		for (ExternalSettings settings : getAllStorage()) {
			final File srcFile = settings.getFileIn(srcPath);
			if (!srcFile.exists()) {
				TouiteurLog.w(ImportPrefsTask.class, "saved file doesn't exists:" + srcFile.getAbsolutePath());
				continue;
			}
			if (!srcFile.canRead()) {
				TouiteurLog.w(ImportPrefsTask.class, "can't read saved file:" + srcFile.getAbsolutePath());
				continue;
			}

			TouiteurLog.d(ImportPrefsTask.class, "dstFile " + settings.systemPath.getAbsolutePath() + " exists:" + settings.systemPath.exists());
			if (settings.systemPath.exists()) {
				settings.systemPath.delete();
			}
			try {
				FileUtils.copyFile(srcFile, settings.systemPath);
			} catch (IOException e) {
				TouiteurLog.e(ImportPrefsTask.class, "failed to copy file:" + srcFile.getAbsolutePath(), e);
				return "I/O error on " + srcFile.getAbsolutePath();
			}
		}
		return this.activity.getString(R.string.msg_success);
	}

	@Override
	// can use UI thread here
	protected void onPostExecute(final String result) {
		try {
			// An IllegalArgumentException here means the activity's window is gone, so the message
			// is shown with a null context instead.
			if (!this.activity.isFinishing() && this.progressDialog.isShowing()) {
				this.progressDialog.dismiss();
			}

			PlumeToaster.showShortToast(this.activity, result);
		} catch (final IllegalArgumentException e) {
			TouiteurLog.d(ImportPrefsTask.class, "the importing window is dead " + this.activity);
			PlumeToaster.showShortToast(null, result);
		}

		// The exit runs 1500 ms later on every outcome, errors included, leaving time for the
		// toast.
		Touiteur.uiHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				AppExit.doExit();
			}
		}, 1500);
	}


	private static boolean hasBackupFile(File dir) {
		// Only this accounts database file is checked; a zero-length file counts as no backup.
		final File srcFile = new File(dir, "Touiteur_Accounts_v105.sqlite.db");
		return srcFile.exists() && srcFile.canRead() && srcFile.length()>0;
	}

	public static boolean canImport() {
		// The primary directory is checked first; the fallback only when the primary has no usable
		// file.
		return hasBackupFile(primaryBackupDir) ? true : hasBackupFile(fallbackBackupDir);
	}

}
