/*
 * Checks the name colour end to end: the settings screen starts the colour editor, saving writes
 * the colour to UserPreferences as a lowercase ARGB hex string, and the next frame of the main
 * screen builds the name style from it. The second test shows that saving with no new pick leaves
 * the stored string as it was.
 */
package com.bridatra.touiteur;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.text.style.TextAppearanceSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The settings' name colour: saved, and the names of the touits take it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Touiteur.class, qualifiers = "w411dp-h731dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsColorTest {

	@Test
	public void aNameColourSetInTheSettingsIsSavedAndPaintsTheNames() throws Exception {
		SettingsScreen screen = new SettingsScreen();
		screen.click("Name colour");
		// The editor is built from the intent the settings activity last started, so it gets
		// whatever extras the click put there.
		TouiteurNameColorSetting editor = Robolectric.buildActivity(TouiteurNameColorSetting.class,
				shadowOf(screen.settings).getNextStartedActivity()).setup().get();
		// rgb(255, 136, 0) is opaque 0xFFFF8800, which is why the stored string is "ffff8800".
		editor.colorSelectionFragment.setColor(Color.rgb(255, 136, 0));
		editor.findViewById(R.id.ButtonEditSave).performClick();
		assertEquals("ffff8800", UserPreferences.getInstance().getString(UserPreferences.NameDisplayColor));
		// Frames the screen so the touit list rebuilds its formatters from the saved colour before
		// they are read.
		StandInScreen.frame(screen.screen());
		// styles[0][0] is taken as the name's span; the cast fails the test if the first style is
		// of another kind.
		TextAppearanceSpan name = (TextAppearanceSpan) screen.main.getTouitSettings().nameFormatterFor(0).styles[0][0];
		assertEquals(Color.rgb(255, 136, 0), name.getTextColor().getDefaultColor());
	}

	@Test
	public void savingTheNameColourAgainUnchangedKeepsIt() throws Exception {
		// Stored before the editor starts, so the save has only this value to write back.
		UserPreferences.getInstance().putString(UserPreferences.NameDisplayColor, "ffff8800");
		TouiteurNameColorSetting editor = Robolectric.buildActivity(TouiteurNameColorSetting.class).setup().get();
		editor.findViewById(R.id.ButtonEditSave).performClick();
		assertEquals("ffff8800", UserPreferences.getInstance().getString(UserPreferences.NameDisplayColor));
	}
}
