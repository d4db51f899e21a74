package com.bridatra.touiteur;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(application = Touiteur.class, qualifiers = "w411dp-h731dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DBMutesTest {

	@Test
	public void aMutedUsersTweetsLeaveTheHomeTimeline() throws Exception {
		ActivityController<TouiteurMain> controller = StandInScreen.openMain();
		TouiteurMain main = controller.get();
		View screen = main.getWindow().getDecorView();
		assertTrue(StandInScreen.waitFor(screen, "Hello from the Twitter stand-in"));
		try {
			AppUtils.muteSender(main, null, "@friend");
			// Draws at most 100 frames and stops as soon as the tweet is gone, so the assertion
			// after it checks the final state.
			for (int i = 0; i < 100 && StandInScreen.shows(screen, "Hello from the Twitter stand-in"); i++)
				StandInScreen.frame(screen);
			assertFalse(StandInScreen.shows(screen, "Hello from the Twitter stand-in"));
		} finally {
			DBMutes.instance.addFilter(DBMutes.FilterType.FILTER_USER, "friend", false);
			StandInScreen.frame(screen); // the mutes tell their listeners before the test ends
		}
		controller.pause().stop().destroy();
	}

	@Test
	public void theDrawersManageMutesMutesAWordAndRemovesTheMute() throws Exception {
		ActivityController<TouiteurMain> controller = StandInScreen.openMain();
		TouiteurMain main = controller.get();
		View screen = main.getWindow().getDecorView();
		assertTrue(StandInScreen.waitFor(screen, "Hello from the Twitter stand-in"));
		// false opens the drawer without animation, so its rows exist at once.
		main.drawerLayout.openDrawer(android.view.Gravity.LEFT, false);
		View drawer = main.findViewById(R.id.expandableListView1);
		main.showMuteFilterAdapter(); // the drawer's Manage mutes entry
		StandInScreen.frame(screen);
		// The row showing the menu_mute2 text is the one that adds a new mute.
		TextView mute = StandInScreen.find(drawer, main.getString(R.string.menu_mute2)); // the new mute's row
		((TextView) ((ViewGroup) mute.getParent()).getChildAt(0)).setText("Hello from");
		mute.performClick();
		for (int i = 0; i < 100 && StandInScreen.shows(screen, "Hello from the Twitter stand-in"); i++)
			StandInScreen.frame(screen);
		assertFalse(StandInScreen.shows(screen, "Hello from the Twitter stand-in"));
		((ViewGroup) StandInScreen.find(drawer, "Hello from").getParent()).getChildAt(1).performClick();
		assertTrue(StandInScreen.waitFor(screen, "Hello from the Twitter stand-in"));
		controller.pause().stop().destroy();
	}

	@Test
	public void searchColumnsLeaveOutAMutedUsersTweets() throws Exception {
		ActivityController<TouiteurMain> controller = StandInScreen.openMain();
		TouiteurMain main = controller.get();
		View screen = main.getWindow().getDecorView();
		// The column count is taken first so close can remove the columns that the searches add.
		int columns = ColumnSessionDb.getInstance().getColumns().size();
		try {
			StandInScreen.search(main, false, "nobody");
			assertTrue(StandInScreen.waitFor(screen, "A stranger nobody follows"));
			AppUtils.muteSender(main, null, "@stranger");
			for (int i = 0; i < 100 && StandInScreen.shows(screen, "A stranger nobody follows"); i++)
				StandInScreen.frame(screen);
			// The column already open must drop the muted user's tweet.
			assertFalse(StandInScreen.shows(screen, "A stranger nobody follows")); // the open column
			StandInScreen.search(main, false, "stranger");
			// Waits for the new search's screen before checking it; that search must never show
			// the muted tweet, not even once.
			assertTrue(StandInScreen.waitFor(screen, "Save this search"));
			assertFalse(StandInScreen.shows(screen, "A stranger nobody follows")); // a new search
		} finally {
			DBMutes.instance.addFilter(DBMutes.FilterType.FILTER_USER, "stranger", false);
			StandInScreen.close(controller, columns);
		}
	}

	@Test
	public void cleaningTheFiltersKeepsTheDefaultsTheUserEnabledOrDeleted() {
		DBMutes mutes = DBMutes.instance;
		// The filters must be loaded before they are edited and read.
		mutes.waitForDataLoaded();
		// Built by name and type only; removeFilter and contains find the stored filter through
		// equality.
		DBMutes.TouitFilter gowalla = new DBMutes.TouitFilter("Gowalla", DBMutes.FilterType.FILTER_APP);
		try {
			// The third argument sets the filter's enabled flag, as the assertion on enabled below
			// shows.
			mutes.addFilter(DBMutes.FilterType.FILTER_APP, "foursquare", true);
			mutes.removeFilter(gowalla);
			mutes.cleanInvalidFilters();
			List<DBMutes.TouitFilter> apps = mutes.getFiltersOfType(DBMutes.FilterType.FILTER_APP);
			// indexOf finds the stored filter by equality, so enabled is read from the stored
			// copy, not from the one built for the lookup.
			assertTrue(apps.get(apps.indexOf(new DBMutes.TouitFilter("foursquare", DBMutes.FilterType.FILTER_APP))).enabled);
			assertFalse(apps.contains(gowalla));
		} finally {
			// Both defaults go back to disabled so other tests start from the same filters.
			mutes.addFilter(DBMutes.FilterType.FILTER_APP, "foursquare", false);
			mutes.addFilter(DBMutes.FilterType.FILTER_APP, "Gowalla", false);
		}
	}
}
