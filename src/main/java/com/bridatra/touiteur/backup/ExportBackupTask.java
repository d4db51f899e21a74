/*
 * Copies each app file that exists into the plume backup folder on a background thread, with a
 * progress dialog before and a toast message after. Source files that are missing are skipped, and
 * the first I/O error stops the export with an error message.
 */
package com.bridatra.touiteur.backup;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Environment;

import com.bridatra.touiteur.R;
import com.bridatra.Toaster;
import com.bridatra.touiteur.log.PlumeLog;
import com.bridatra.touiteur.pictures.FileUtils;

import java.io.File;
import java.io.IOException;

public class ExportBackupTask extends BackupTask {

	private final Activity activity;
	private final ProgressDialog progressDialog;

	@Override
	protected String doInBackground(Object[] unused) {
		return exportToBackup();
	}

	@Override
	protected void onPostExecute(String result) {
		showResult(result);
	}

	public ExportBackupTask(Activity activity) {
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
		// Export always writes to the plume folder, even when the touiteur folder holds an older
		// backup.
		return plumeBackupDir;
	}

	private String exportToBackup() {
		String auxiliaryStorage = Environment.getExternalStorageState();

		if (!Environment.MEDIA_MOUNTED.equals(auxiliaryStorage)) {
			return activity.getString(R.string.sdcard_missing);
		}

		File backup = plumeBackupDir;

		// mkdirs returns false when the folder already exists, so the isDirectory check tells an
		// existing folder apart from a real failure.
		if (!backup.mkdirs() && !backup.isDirectory()) {
			PlumeLog.logError(ExportBackupTask.class, "failed to create dir:" + backup.getAbsolutePath());
			return "Can't use folder " + backup.getAbsolutePath();
		}

		for (BackupFile backupFile : getBackupFiles()) {
			if (!backupFile.file.exists()) {
				PlumeLog.logInfo(ExportBackupTask.class, "skip missing " + backupFile.file.getAbsolutePath());
				continue;
			}

			PlumeLog.logDebug(ExportBackupTask.class, "srcFile " + backupFile.file.getAbsolutePath() + " exists");
			File dst = backupFile.resolveIn(plumeBackupDir);
			try {
				// createNewFile returns false when dst already exists, and the copy then
				// overwrites it; only a file that is neither created nor present is logged and
				// skipped, and the loop goes on.
				if (!dst.createNewFile() && !dst.exists()) {
					PlumeLog.logError(ExportBackupTask.class, "failed to create file:" + dst.getAbsolutePath());
				} else {
					FileUtils.copyFile(backupFile.file, dst);
				}
			} catch (IOException e) {
				PlumeLog.logError(ExportBackupTask.class, "failed to store file:" + dst.getAbsolutePath(), e);
				// Files copied before the error stay in the backup folder, and the remaining files
				// are not exported.
				return "I/O error on " + backupFile.file.getAbsolutePath();
			}
		}
		return activity.getString(R.string.msg_success);
	}

	public void showResult(String message) {
		if (!activity.isFinishing()) {
			if (progressDialog.isShowing()) progressDialog.dismiss();
			Toaster.showShortToast(activity, message);
		}
	}
}
