package com.bridatra.touiteur;

import static org.junit.Assert.assertTrue;

import com.bridatra.touiteur.columns.ColumnRestorableFacebookWall;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The Facebook wall column of the signed-in account shows the Graph API stand-in's posts. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Touiteur.class, qualifiers = "w411dp-h731dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FacebookWallTest {

	@Test
	public void theWallColumnShowsTheFriendsPost() throws Throwable {
		StandInScreen.signIn();
		FacebookSignIn.signIn();
		ActivityController<TouiteurMain> controller = Robolectric.buildActivity(TouiteurMain.class).setup();
		TouiteurMain main = controller.get();
		// This is the column count before the wall is added; lastColumnShows and close both take
		// it as the index where the added columns start.
		int columns = ColumnSessionDb.getInstance().getColumns().size();
		try {
			ColumnSessionDb.getInstance().addColumn(new ColumnRestorableFacebookWall());
			// The reload fetches the wall that the new column shows.
			RestUpdateManager.instance.reload(false, false, true);
			assertTrue(StandInScreen.lastColumnShows(main, columns, "Hello from the Graph API stand-in"));
		} finally {
			StandInScreen.close(controller, columns);
		}
	}
}
