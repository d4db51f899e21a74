/*
 * Builds a mention tweet as a notification would carry it and starts TouiteurMain with
 * TouiteurMain.createIntent for it. It waits up to 20 s for the pager to have a mentions column,
 * then checks that the pager shows that column and not the timeline.
 */
package com.bridatra.touiteur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.view.View;

import com.bridatra.socialapi.StringUrlSpan;
import com.bridatra.socialapi.TimeStampedTouit;
import com.bridatra.socialapi.twitter.TouitTweet;
import com.bridatra.socialapi.twitter.UserTwitter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Tapping a mention notification: TouiteurMain opens on the mentions column. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Touiteur.class, qualifiers = "w411dp-h731dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MentionNotificationIntentTest {

	@Test
	public void theMentionIntentShowsTheMentionsColumn() throws Exception {
		StandInScreen.signIn();
		// the stand-in's mention, as the notification's intent carries it
		TimeStampedTouit<?> mention = new TouitTweet.Builder(new UserTwitter("standin", null, null), 2, 1001L)
				.setSender(new UserTwitter("friend", "A Friend", null))
				.setCreateDate(System.currentTimeMillis() - 1800000L)
				.setText(new StringUrlSpan("@standin welcome aboard", null))
				.build();

		// The mention was created 1800000 ms (30 minutes) before now and goes into the intent
		// TouiteurMain starts with.
		ActivityController<TouiteurMain> controller = Robolectric.buildActivity(TouiteurMain.class,
				TouiteurMain.createIntent(mention, false)).setup();
		TouiteurMain main = controller.get();
		View screen = main.getWindow().getDecorView();
		long end = System.currentTimeMillis() + 20000;
		// The adapter returns a negative index until a mentions column exists; each frame lets
		// TouiteurMain go on setting up.
		while (main.pagerAdapter.indexOfTouitType(ColumnPositionStore.ColumnKind.MENTIONS) < 0 && System.currentTimeMillis() < end)
			StandInScreen.frame(screen);
		// One more frame after the column appears, so the pager can move to it before its current
		// item is read.
		StandInScreen.frame(screen);

		int mentions = main.pagerAdapter.indexOfTouitType(ColumnPositionStore.ColumnKind.MENTIONS);
		assertEquals(mentions, main.viewPager.getCurrentItem());
		// The timeline's index must differ from the current item, so the pager did not stay on the
		// timeline.
		assertNotEquals(main.pagerAdapter.indexOfTouitType(ColumnPositionStore.ColumnKind.TIMELINE), main.viewPager.getCurrentItem());
		controller.pause().stop().destroy();
	}
}
