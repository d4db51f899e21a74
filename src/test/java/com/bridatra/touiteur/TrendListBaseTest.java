/*
 * Signs in through StandInScreen, grants coarse location and opens the trends dialog from
 * TouiteurMain. It waits until the places list shows Standland, clicks its first entry, then
 * clicks the row showing #standin in the dialog that follows. The test passes when the column past
 * the starting count shows a tweet found by that search. The column count is read before any
 * action, and the same count is handed to close.
 */
package com.bridatra.touiteur;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(application = Touiteur.class, qualifiers = "w411dp-h731dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TrendListBaseTest {

	@Test
	public void theTrendsDialogListsThePlacesAndThePlaceTrendsOpenASearchColumn() throws Exception {
		StandInScreen.signIn();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
		ActivityController<TouiteurMain> controller = Robolectric.buildActivity(TouiteurMain.class).setup();
		TouiteurMain main = controller.get();
		View screen = main.getWindow().getDecorView();
		int columns = ColumnSessionDb.getInstance().getColumns().size();
		try {
			main.doTrends();
			ListView places = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
			assertTrue(StandInScreen.waitFor(places, "Standland"));
			shadowOf(places).performItemClick(0); // worldwide
			StandInScreen.frame(screen);
			// getLatestDialog is read again because picking a place opens a new dialog for its
			// trends.
			ListView trends = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
			assertTrue(StandInScreen.waitFor(trends, "#standin"));
			int position = 0;
			while (!StandInScreen.shows(trends.getChildAt(position), "#standin"))
				position++;
			shadowOf(trends).performItemClick(position);
			assertTrue(StandInScreen.lastColumnShows(main, columns, "A stranger nobody follows"));
		} finally {
			StandInScreen.close(controller, columns);
		}
	}
}
