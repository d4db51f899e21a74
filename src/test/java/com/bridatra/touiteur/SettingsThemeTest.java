/*
 * Sets the Dark theme and font size 18 on the open settings and draws two frames. It then checks
 * that the timeline's list behind them turns black and its tweet text grows by 20/15.
 */
package com.bridatra.touiteur;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.preference.ListPreference;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The drawer's Settings: the theme and the font size change the open column. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Touiteur.class, qualifiers = "w411dp-h731dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsThemeTest {

	@Test
	public void theThemeAndTheFontSizeChangeTheOpenColumns() throws Exception {
		SettingsScreen screen = new SettingsScreen();
		// The size before the change is the base for the ratio checked at the end.
		float size = SettingsScreen.find(screen.screen(), SettingsScreen.TWEET).getTextSize();
		((ListPreference) screen.settings.findPreference("DisplayTheme")).setValue("Dark");
		((ListPreference) screen.settings.findPreference("FontSize")).setValue("18");
		StandInScreen.frame(screen.screen());
		StandInScreen.frame(screen.screen());
		View list = SettingsScreen.find(screen.screen(), SettingsScreen.TWEET);
		// Climbs from the tweet text to the RecyclerView, whose background carries the theme
		// colour.
		while (!(list instanceof RecyclerView))
			list = (View) list.getParent();
		assertEquals(Color.BLACK, ((ColorDrawable) list.getBackground()).getColor());
		// The expected size is the old one times 20/15, within half a pixel, so for example 45 px
		// must become 60 px.
		assertEquals(size * 20 / 15, SettingsScreen.find(screen.screen(), SettingsScreen.TWEET).getTextSize(), 0.5f);
	}
}
