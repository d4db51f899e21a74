package com.bridatra.touiteur.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Environment;

import com.bridatra.touiteur.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BackupRoundTripTest {

	@Test
	public void settingsExportedToTheBackupFolderComeBackOnImport() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

		File prefs = new BackupFile("TouiteurPrefs_v1.xml", false).file;
		prefs.getParentFile().mkdirs();
		Files.write(prefs.toPath(), "<map><boolean name=\"dark\" value=\"true\" /></map>".getBytes(StandardCharsets.UTF_8));

		ExportBackupTask export = new ExportBackupTask(activity);
		assertEquals(activity.getString(R.string.msg_success), export.doInBackground(new Object[0]));
		File saved = new File(export.getBackupDir(), "TouiteurPrefs_v1.xml");
		assertTrue(saved.exists());

		prefs.delete();
		assertFalse(prefs.exists());
		ImportBackupTask restore = new ImportBackupTask(activity, null);
		assertEquals(activity.getString(R.string.msg_success), restore.doInBackground(new Object[0]));
		assertEquals("<map><boolean name=\"dark\" value=\"true\" /></map>",
				new String(Files.readAllBytes(prefs.toPath()), StandardCharsets.UTF_8));
	}
}
