/*
 * Restores the saved files over the app's live preference and database files on a background
 * thread, then notifies an optional listener. The source folder comes from getBackupDir. Each
 * saved file that is absent or unreadable is skipped, and the live file is deleted before the
 * copy. The first I/O error stops the restore. After the result is shown, the listener runs 1500
 * ms later on the UI handler.
 */
package com.bridatra.touiteur.backup;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Environment;

import com.bridatra.touiteur.R;
import com.bridatra.Toaster;
import com.bridatra.touiteur.Touiteur;
import com.bridatra.touiteur.log.PlumeLog;
import com.bridatra.touiteur.pictures.FileUtils;

import java.io.File;
import java.io.IOException;

public class ImportBackupTask extends BackupTask {

	private final Activity activity;
	private final ProgressDialog progressDialog;

	@Override
	protected String doInBackground(Object[] unused) {
		return importFromBackup();
	}

	@Override
	protected void onPostExecute(String result) {
        final String msg = result;
        // If dismissing the dialog or showing the toast throws IllegalArgumentException, the
        // message is logged and shown again through Toaster with a null activity.
        try {
            if (!activity.isFinishing()) {
                if (progressDialog.isShowing()) progressDialog.dismiss();
            }
            Toaster.showShortToast(activity, msg);
        } catch (IllegalArgumentException e) {
            PlumeLog.logDebug(ImportBackupTask.class, "the importing window is dead " + String.valueOf(activity));
            Toaster.showShortToast(null, msg);
        }
        // This runs on every result, including the storage-missing and I/O error messages, so the
        // listener cannot tell success from failure.
        Touiteur.uiHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (completionListener != null)
					completionListener.onCompleted();
			}
		}, 1500);
	}

	public interface ImportCompletionListener {
        void onCompleted();
	}

	/**
	 * This may be null; the delayed runnable checks it before calling.
	 */
	ImportCompletionListener completionListener;

	public ImportBackupTask(Activity activity, ImportCompletionListener completionListener) {
		this.activity = activity;
		this.completionListener = completionListener;
		this.progressDialog = new ProgressDialog(this.activity);
	}

	@Override
	protected void onPreExecute() {
		progressDialog.setMessage(activity.getText(R.string.msg_importing));
		progressDialog.show();
	}

	@Override
	public final File getBackupDir() {
		// Uses the same rule as DeleteBackupTask: the touiteur folder is used only when the plume
		// folder is missing and the touiteur folder is a directory.
		return !plumeBackupDir.exists() && touiteurBackupDir.isDirectory() ? touiteurBackupDir : plumeBackupDir;
	}

	private String importFromBackup() {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return activity.getString(R.string.sdcard_missing);
		}

		File backup = getBackupDir();

		for (BackupFile backupFile : getBackupFiles()) {
			final File file = backupFile.resolveIn(backup);
			if (!file.exists()) {
				PlumeLog.logWarning(ImportBackupTask.class, "saved file doesn't exists:" + file.getAbsolutePath());
				continue;
			}
			if (!file.canRead()) {
				PlumeLog.logWarning(ImportBackupTask.class, "can't read saved file:" + file.getAbsolutePath());
				continue;
			}
			PlumeLog.logDebug(ImportBackupTask.class, "dstFile " + backupFile.file.getAbsolutePath() + " exists:" + backupFile.file.exists());
			// The delete result is ignored. If the copy that follows fails, the live file is
			// already gone and later files in the list are not restored.
			if (backupFile.file.exists()) backupFile.file.delete();

			try {
				FileUtils.copyFile(file, backupFile.file);
			} catch (IOException e) {
				PlumeLog.logError(ImportBackupTask.class, "failed to copy file:" + file.getAbsolutePath(), e);
                return "I/O error on " + file.getAbsolutePath();
			}
		}
		return activity.getString(R.string.msg_success);
	}

	/**
	 * A backup counts only if the accounts database copy exists, is readable and is not empty; the
	 * ".db" suffix matches the name resolveIn gives database files.
	 */
	private static boolean hasBackupIn(File backupRoot) {
		File accountsDB = new File(backupRoot, "Touiteur_Accounts_v105.sqlite.db");
		return accountsDB.exists() && accountsDB.canRead() && accountsDB.length() > 0;
    }


	/**
	 * Checks the plume folder first and falls back to the touiteur folder.
	 */
	public static boolean hasBackup() {
		if (hasBackupIn(plumeBackupDir))
			return true;
		return hasBackupIn(touiteurBackupDir);
    }
}
