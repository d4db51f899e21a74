package com.bridatra.touiteur;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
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
		StandInScreen.signIn();
		ActivityController<TouiteurMain> controller = Robolectric.buildActivity(TouiteurMain.class).setup();
		TouiteurMain main = controller.get();
		View screen = main.getWindow().getDecorView();
		assertTrue(StandInScreen.waitFor(screen, "Hello from the Twitter stand-in"));
		try {
			AppUtils.muteSender(main, null, "@friend");
			for (int i = 0; i < 100 && StandInScreen.shows(screen, "Hello from the Twitter stand-in"); i++)
				StandInScreen.frame(screen);
			assertFalse(StandInScreen.shows(screen, "Hello from the Twitter stand-in"));
		} finally {
			DBMutes.instance.addFilter(DBMutes.FilterType.FILTER_USER, "friend", false);
			StandInScreen.frame(screen); // the mutes tell their listeners before the test ends
		}
		controller.pause().stop().destroy();
	}
}
