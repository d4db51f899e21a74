package com.bridatra.touiteur;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.Preference;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** TouiteurMain on its home timeline and the settings opened from its drawer. */
final class SettingsScreen {
	/**
	 * Seeing this tweet marks the home timeline as loaded.
	 */
	static final String TWEET = "Hello from the Twitter stand-in";
	final ActivityController<TouiteurMain> controller;
	final TouiteurMain main;
	final TouiteurPreferences settings;

	SettingsScreen() throws Exception {
		StandInScreen.signIn();
		controller = Robolectric.buildActivity(TouiteurMain.class).setup();
		main = controller.get();
		assertTrue(StandInScreen.waitFor(screen(), TWEET));
		((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(Gravity.LEFT);
		assertTrue(StandInScreen.waitFor(screen(), "Settings"));
		// The Settings label may not take clicks itself, so the loop climbs through parents until
		// performClick reports a listener handled it.
		for (View v = find(main.findViewById(R.id.expandableListView1), "Settings"); !v.performClick(); )
			v = (View) v.getParent();
		// main starts the settings for a result, which Robolectric only records, so the intent is
		// built into an activity here.
		settings = Robolectric.buildActivity(TouiteurPreferences.class,
				shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
	}

	/** Clicks the setting of that title; the toast it brings, if any. */
	String click(String title) throws InterruptedException {
		StandInScreen.frame(screen());
		// The count taken before the click lets the loop below tell a new toast from an earlier
		// one.
		int toasts = ShadowToast.shownToastCount();
		ListView list = settings.getListView();
		// Every item whose title matches is clicked. Adapter items are taken to be Preference
		// objects.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (title.equals(((Preference) list.getAdapter().getItem(i)).getTitle()))
				list.performItemClick(null, i, i);
		for (int i = 0; i < 50 && ShadowToast.shownToastCount() == toasts; i++)
			StandInScreen.frame(screen());
		// If no new toast came within 50 frames, the text returned belongs to an earlier toast.
		return ShadowToast.getTextOfLatestToast();
	}

	View screen() {
		return main.getWindow().getDecorView();
	}

	static TextView find(View view, String text) {
		if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().contains(text))
			return (TextView) view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			TextView found = find(((ViewGroup) view).getChildAt(i), text);
			if (found != null)
				return found;
		}
		return null;
	}
}
