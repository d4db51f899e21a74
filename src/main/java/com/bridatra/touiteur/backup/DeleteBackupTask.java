/*
 * Removes the backup copies from both backup folders on a background thread, then tries to remove
 * the folders themselves. A progress dialog is shown while it runs, and a toast reports the
 * result.
 */
package com.bridatra.touiteur.backup;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Environment;

import com.bridatra.touiteur.R;
import com.bridatra.Toaster;
import com.bridatra.touiteur.log.PlumeLog;

import java.io.File;

public class DeleteBackupTask extends BackupTask {

	private final Activity activity;
	private final ProgressDialog progressDialog;

	@Override
	protected void onPostExecute(String result) {
		showResult(result);
	}

	public DeleteBackupTask(Activity activity) {
		this.activity = activity;
		this.progressDialog = new ProgressDialog(this.activity);
	}

	@Override
	protected void onPreExecute() {
		progressDialog.setMessage(activity.getText(R.string.msg_exporting));
		progressDialog.show();
	}


	@Override
	public final File getBackupDir() {
		// Picks the touiteur folder only when the plume folder does not exist and the touiteur
		// folder is a directory; in every other case it picks the plume folder.
		return !plumeBackupDir.exists() && touiteurBackupDir.isDirectory() ? touiteurBackupDir : plumeBackupDir;
	}

	public void showResult(String message) {
		// The dialog and toast both depend on the activity, so nothing is shown once the activity
		// is finishing.
		if (!activity.isFinishing()) {
			if (progressDialog.isShowing()) progressDialog.dismiss();
			Toaster.showShortToast(activity, message);
		}
	}

	@Override
	protected String doInBackground(Object[] unused) {
		String auxiliaryStorage = Environment.getExternalStorageState();

		if (!Environment.MEDIA_MOUNTED.equals(auxiliaryStorage)) {
			return activity.getString(R.string.sdcard_missing);
		}

		for (BackupFile backupFile : getBackupFiles()) {
			// A failed delete in the plume folder is logged, while the delete result for the
			// touiteur copy is ignored.
			final File file = backupFile.resolveIn(plumeBackupDir);
			if (file.exists()) {
				if (!file.delete()) {
					PlumeLog.logDebug(DeleteBackupTask.class, "failed to erase " + file.getAbsolutePath());
				}
			}
            backupFile.resolveIn(touiteurBackupDir).delete();
		}

		// File.delete removes a directory only when it is empty, so a folder that still holds
		// other files stays, and success is reported either way.
		touiteurBackupDir.delete();
		plumeBackupDir.delete();
		return activity.getString(R.string.msg_success);
	}

}
