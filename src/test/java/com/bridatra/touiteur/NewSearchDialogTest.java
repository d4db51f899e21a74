/*
 * Checks TouiteurMain's search: text and user searches that open result columns, the
 * saved-searches list opening one, a search column's save row storing the search with a server id,
 * and paging to older results. search() holds the shared steps. It opens TouiteurMain, confirms
 * the expected text is absent, runs the search and waits for the text, then scrolls every shown
 * list until each older text appears. Its finally removes the columns the test added, so later
 * tests start with the same session.
 */
package com.bridatra.touiteur;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import twitterstandin.TwitterStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(application = Touiteur.class, qualifiers = "w411dp-h731dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NewSearchDialogTest {

	@Test
	public void theSearchDialogOpensAColumnWithTheSearchResults() throws Exception {
		search(false, "stranger", "A stranger nobody follows");
	}

	@Test
	public void theUserSearchOpensAColumnWithTheUsersFound() throws Exception {
		// A partial name, "strang", must still find the user "A Stranger".
		search(true, "strang", "A Stranger");
	}

	@Test
	public void theSavedSearchesButtonListsTheAccountsSavedSearchesAndOpensOne() throws Exception {
		ActivityController<TouiteurMain> controller = StandInScreen.openMain();
		TouiteurMain main = controller.get();
		View screen = main.getWindow().getDecorView();
		int columns = ColumnSessionDb.getInstance().getColumns().size();
		try {
			main.openSearch();
			// One frame lets the dialog fragment attach before it is looked up by its "newSearch"
			// tag.
			StandInScreen.frame(screen);
			NewSearchDialog dialog = (NewSearchDialog) main.getSupportFragmentManager().findFragmentByTag("newSearch");
			dialog.getDialog().findViewById(R.id.buttonSavedSearch).performClick();
			StandInScreen.frame(screen);
			AlertDialog saved = (AlertDialog) ShadowDialog.getLatestDialog();
			ListView list = saved.getListView();
			assertTrue(StandInScreen.waitFor(list, "#standin")); // saved on the account, read from the server
			// waitFor has already seen "#standin" in the list, so this scan stops at its position.
			int position = 0;
			while (!"#standin".equals(((SavedSearchAdapter.SearchItem) list.getAdapter().getItem(position)).text))
				position++;
			shadowOf(list).performItemClick(position);
			// the saved search comes as a new last column: the user swipes to it
			assertTrue(StandInScreen.lastColumnShows(main, columns, "A stranger nobody follows"));
		} finally {
			StandInScreen.close(controller, columns);
		}
	}

	@Test
	public void theSaveRowOfASearchColumnSavesTheSearchOnTheAccount() throws Exception {
		ActivityController<TouiteurMain> controller = StandInScreen.openMain();
		TouiteurMain main = controller.get();
		View screen = main.getWindow().getDecorView();
		int columns = ColumnSessionDb.getInstance().getColumns().size();
		try {
			StandInScreen.search(main, false, "nobody");
			// The search column offers a "Save this search" row; tapping it brings up a dialog
			// that is confirmed with the positive button.
			assertTrue(StandInScreen.waitFor(screen, "Save this search"));
			StandInScreen.tap(screen, "Save this search");
			StandInScreen.frame(screen);
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			SearchKey key = new SearchKey(SearchKey.SearchType.Text, "nobody");
			for (int i = 0; i < 100 && (SavedSearchesDb.getInstance().get(key) == null || SavedSearchesDb.getInstance().get(key).id == -1); i++)
				StandInScreen.frame(screen);
			assertTrue(SavedSearchesDb.getInstance().get(key).id != -1); // the id the stand-in gave it
		} finally {
			StandInScreen.close(controller, columns);
		}
	}

	@Test
	public void aSearchColumnPagesToOlderResults() throws Exception {
		TwitterStandIn standIn = TwitterStandIn.start(0);
		for (int i = 1; i <= 130; i++)
			standIn.post("stranger", String.format("pagingword number %03d", i));
		// 30 shown of the first page of 100; scrolling down shows the second page
		search(false, "pagingword", "pagingword number 130", "pagingword number 001");
	}

	/** Types the query in TouiteurMain's search dialog and waits for the column to show the expected text. */
	private static void search(boolean users, String query, String expected, String... older) throws Exception {
		ActivityController<TouiteurMain> controller = StandInScreen.openMain();
		TouiteurMain main = controller.get();
		View screen = main.getWindow().getDecorView();
		int columns = ColumnSessionDb.getInstance().getColumns().size();
		try {
			assertTrue(StandInScreen.waitFor(screen, "Hello from the Twitter stand-in"));
			// The expected text must be absent first, so the test cannot pass on what the screen
			// already shows.
			assertFalse(StandInScreen.shows(screen, expected));

			StandInScreen.search(main, users, query);
			assertTrue(StandInScreen.waitFor(screen, expected));
			for (String text : older)
				for (long end = System.currentTimeMillis() + 20000; !StandInScreen.shows(screen, text); StandInScreen.frame(screen)) {
					// Each round fails once 20 s have passed, scrolls every shown list to its last
					// item, and draws a frame before checking again.
					assertTrue(System.currentTimeMillis() < end);
					scrollToEnd(screen);
				}
		} finally {
			// the search column is kept in the session: later tests start without it
			while (ColumnSessionDb.getInstance().getColumns().size() > columns)
				ColumnSessionDb.getInstance().removeColumn(columns);
			StandInScreen.frame(screen); // the session tells its listeners before the test ends
			controller.pause().stop().destroy();
		}
	}

	/**
	 * Walks the view tree depth first. A shown RecyclerView jumps to its last item and its
	 * children are not visited; any other ViewGroup, a hidden RecyclerView included, has its
	 * children walked.
	 */
	private static void scrollToEnd(View view) {
		if (view instanceof RecyclerView && view.isShown())
			((RecyclerView) view).scrollToPosition(((RecyclerView) view).getAdapter().getItemCount() - 1);
		else if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				scrollToEnd(((ViewGroup) view).getChildAt(i));
	}
}
