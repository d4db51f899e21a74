/*
 * Clicks the settings' Import and Export items through SettingsScreen, switching Robolectric's
 * external storage state between mounted and removed. It checks the toast text each click returns.
 * An exported font size must be found in the preferences file on disk after an import and the
 * restart it brings.
 */
package com.bridatra.touiteur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.preference.ListPreference;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

/** The settings' backup: Import without a backup does nothing; a setting exported, changed and imported is the exported one again. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Touiteur.class, qualifiers = "w411dp-h731dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsBackupTest {

	@Test
	public void importRunsOnlyOnABackupAndAnExportedSettingComesBackAndNoStorageCardIsTold() throws Exception {
		SettingsScreen screen = new SettingsScreen();
		// no backup yet: Import is not run
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Before any export there is no backup, so Import must not answer Done. After 2 s of
		// looper time, the settings must not be finishing.
		assertNotEquals("Done", screen.click("Import"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertFalse(screen.settings.isFinishing());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		// With the medium removed, Export answers with the no-card toast.
		assertEquals("No storage card", screen.click("Export"));

		ListPreference fontSize = (ListPreference) screen.settings.findPreference("FontSize");
		fontSize.setValue("16");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		assertEquals("Done", screen.click("Export"));
		fontSize.setValue("20");
		// Import runs over a changed value, 20, so finding 16 afterwards shows the value came from
		// the export.
		assertEquals("Done", screen.click("Import"));
		// the app restarts and reads the imported settings file
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// The preferences XML is read from the data directory, so the check sees the stored file
		// and not a value held in memory.
		assertFalse(TouiteurPreferences.canApplyWithoutRestart(screen.main));
		String prefs = new String(Files.readAllBytes(new File(screen.main.getApplicationInfo().dataDir, "shared_prefs/TouiteurPrefs_v1.xml").toPath()));
		assertTrue(prefs, prefs.contains("<string name=\"FontSize\">16</string>"));
	}
}
