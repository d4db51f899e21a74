package com.bridatra.touiteur;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.bridatra.socialapi.twitter.TwitterNetwork;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import twitterstandin.TwitterStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(application = Touiteur.class)
public class TouitCounterListenerTest {

	@Test
	public void theRestUpdatesCountTheTouitsTheyAddAsUnread() throws Exception {
		TwitterStandIn standIn = StandInAccount.signIn();
		RestUpdateManager.instance.reload(true, true, true);
		int mentions = waitForUnreadMentions(1);
		assertTrue(mentions > 0);

		// the next update adds the new mention to the count
		standIn.post("friend", "@standin counted too");
		RestUpdateManager.instance.reload(true, true, true);
		assertTrue(waitForUnreadMentions(mentions + 1) > mentions);
	}

	private static int waitForUnreadMentions(int atLeast) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		int count;
		while ((count = DBTouitCounters.getInstance().countUnreadForAccounts(TwitterNetwork.class, 2)) < atLeast
				&& System.currentTimeMillis() < end)
			Thread.sleep(50);
		// the other updates of the reload end too, their ends are told on the main thread
		for (int i = 0; i < 10; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		return DBTouitCounters.getInstance().countUnreadForAccounts(TwitterNetwork.class, 2);
	}
}
