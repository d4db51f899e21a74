package com.bridatra.touiteur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.bridatra.socialapi.twitter.UserTweetList;
import com.bridatra.touiteur.columns.ColumnRestorableTwitterList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

/** The drawer's lists: its refresh reads the account's lists (lists/list), a list opens as a column (lists/statuses). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Touiteur.class, qualifiers = "w411dp-h731dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ListsColumnTest {

	@Test
	public void theAccountsListsAreReadAndAListOpensAsAColumnOfItsMembersTweets() throws Exception {
		ActivityController<TouiteurMain> controller = StandInScreen.openMain();
		TouiteurMain main = controller.get();
		View screen = main.getWindow().getDecorView();
		int columns = ColumnSessionDb.getInstance().getColumns().size();
		try {
			// ListDatabase is read on the next line with no wait, so the test depends on execute
			// having stored the lists by the time it returns; the empty callback does nothing.
			new TrendListsHandler(main).execute(() -> { });
			List<UserTweetList> lists = ListDatabase.getInstance().getLists();
			// Exactly one list is expected, so a list stored twice would fail here.
			assertEquals(1, lists.size());
			assertEquals("Close friends", lists.get(0).getName());

			main.loadList(new ColumnRestorableTwitterList(lists.get(0)));
			assertTrue(StandInScreen.lastColumnShows(main, columns, "A stranger nobody follows"));
		} finally {
			StandInScreen.close(controller, columns);
		}
	}
}
