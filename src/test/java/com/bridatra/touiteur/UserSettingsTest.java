/*
 * Exercises FontScale stores on two key sets. HiddenPrefKey gives its default of 280 for
 * CharLimit, then the value set. UserPreferences gives its defaults, keeps StreamMode2 as the
 * enum's name and calls a listener registered for that key alone. The RestorePosition write must
 * therefore not appear in changed, and resetToDefault brings StreamMode2 back to WhenRunning.
 */
package com.bridatra.touiteur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.bridatra.preferences.FontScale;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Touiteur.class)
public class UserSettingsTest {

	@Test
	public void settingsReadTheirDefaultsThenWhatIsStoredAndTellTheirListeners() {
		// appContext must be the application object itself, not a context wrapping it.
		assertSame(Touiteur.appContext, Touiteur.appContext.getApplicationContext());

		// hidden settings of the app
		FontScale<HiddenPrefKey> hidden = HiddenPrefKey.preferences();
		assertEquals(280, hidden.getInt(HiddenPrefKey.CharLimit));
		hidden.setInt(HiddenPrefKey.CharLimit, 10000);
		assertEquals(10000, hidden.getInt(HiddenPrefKey.CharLimit));

		// settings of the user, enums stored by name
		FontScale<UserPreferences> user = UserPreferences.getInstance();
		assertTrue(user.getBoolean(UserPreferences.RestorePosition));
		assertSame(UserPreferences.StreamingMode.WhenRunning, user.getStringEnum(UserPreferences.StreamMode2));

		final List<UserPreferences> changed = new ArrayList<>();
		// The listener is generic over the key type; the cast to UserPreferences holds because it
		// is registered only on the user store.
		FontScale.PreferenceChangeListener listener = new FontScale.PreferenceChangeListener() {
			@Override
			public <K extends FontScale.PreferenceKey> void onPreferenceChanged(FontScale<K> preferences, K key) {
				changed.add((UserPreferences) key);
			}
		};
		user.registerListener(listener, Collections.singletonList(UserPreferences.StreamMode2));
		user.putStringEnum(UserPreferences.StreamMode2, UserPreferences.StreamingMode.Never);
		user.putBoolean(UserPreferences.RestorePosition, false);

		assertSame(UserPreferences.StreamingMode.Never, user.getEnum(UserPreferences.StreamMode2));
		assertEquals("Never", user.getString(UserPreferences.StreamMode2));
		assertFalse(user.getBoolean(UserPreferences.RestorePosition));
		// Exactly one entry: one call for the StreamMode2 put and none for RestorePosition.
		assertEquals(Collections.singletonList(UserPreferences.StreamMode2), changed);

		user.resetToDefault(UserPreferences.StreamMode2);
		assertSame(UserPreferences.StreamingMode.WhenRunning, user.getEnum(UserPreferences.StreamMode2));
	}
}
