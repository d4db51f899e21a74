package com.bridatra.touiteur;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import com.bridatra.touiteur.backup.DeleteBackupTask;
import com.bridatra.touiteur.backup.ExportBackupTask;
import com.bridatra.touiteur.backup.ImportBackupTask;

/**
 * The settings screen: the user's settings (res/xml/preferences.xml) in the {@link UserPreferences}
 * file, the backup's export, import and delete. Keeps whether a changed setting only applies once
 * the app restarts; the result is 1 when a setting changed.
 */
public final class TouiteurPreferences extends PreferenceActivity
		implements SharedPreferences.OnSharedPreferenceChangeListener, ImportBackupTask.ImportCompletionListener {

	/**
	 * Static, so it outlives this screen and stays set until the process ends.
	 */
	private static boolean restartNeeded;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before the XML is loaded so that every preference reads and writes the
		// PREFS_NAME file.
		getPreferenceManager().setSharedPreferencesName(UserPreferences.PREFS_NAME);
		addPreferencesFromResource(R.xml.preferences);
		// Registered after the XML is loaded, so loading the screen itself reports no change.
		getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onDestroy() {
		getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
		// Any change at all, restart or not, gives the caller the result 1.
		setResult(1);
		// the stream and the language are set up when the app starts
		if (UserPreferences.StreamMode2.getKey().equals(key) || UserPreferences.DisplayLanguage.getKey().equals(key))
			notifyRestart(this);
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen screen, Preference preference) {
		// The backup rows are handled here and consumed; other rows go to the default handling.
		if ("BackupExport".equals(preference.getKey()))
			new ExportBackupTask(this).startIfPending();
		else if ("BackupImport".equals(preference.getKey())) {
			// With no backup present the click is still consumed and nothing happens.
			if (ImportBackupTask.hasBackup())
				new ImportBackupTask(this, this).startIfPending();
		} else if ("BackupDelete".equals(preference.getKey()))
			new DeleteBackupTask(this).startIfPending();
		else
			return super.onPreferenceTreeClick(screen, preference);
		return true;
	}

	/**
	 * The imported files are read when the app starts again.
	 */
	@Override
	public void onCompleted() {
		// Null activity: the flag is set but no toast is shown, since this screen is closing.
		notifyRestart(null);
		// The result must be set before finish() for the caller to receive it.
		setResult(1);
		finish();
	}

	/**
	 * A setting changed that applies only after a restart: the user is told so.
	 */
	public static void notifyRestart(Activity activity) {
		restartNeeded = true;
		if (activity != null)
			ToastUtils.showShortToast(activity, R.string.msg_restart);
	}

	/**
	 * @return false when a changed setting waits for a restart of the app
	 */
	public static boolean canApplyWithoutRestart(Activity activity) {
		return !restartNeeded;
	}
}
