/*
 * start() signs in and builds TouiteurMain. openDrawer opens the drawer at once and draws a frame,
 * and click finds a drawer row by its text1 title. stored() reads the session table back and turns
 * each saved blob into its column kind. Every test that changes the columns restores them in its
 * finally block, because ColumnSessionDb is shared.
 */
package com.bridatra.touiteur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.database.Cursor;
import android.view.View;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.bridatra.touiteur.columns.ColumnRestorableTouit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

/** TouiteurMain's drawer: its columns by name, Favorites, Edit columns, Exit. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Touiteur.class, qualifiers = "w411dp-h731dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawerTest {

	@Test
	public void aSecondMainScreenShowsTheColumnsByNameInTheDrawer() throws Exception {
		// The first screen loads and saves the session and is then destroyed, so the second screen
		// starts from a stored session.
		ActivityController<TouiteurMain> first = start();
		ColumnSessionDb.getInstance().waitForDataLoaded();
		StandInScreen.frame(first.get().getWindow().getDecorView());
		first.pause().stop().destroy();
		ActivityController<TouiteurMain> controller = Robolectric.buildActivity(TouiteurMain.class).setup();
		try {
			View drawer = openDrawer(controller.get());
			assertTrue(StandInScreen.waitFor(drawer, "Mentions"));
			assertTrue(StandInScreen.shows(drawer, "Messages"));
		} finally {
			controller.pause().stop().destroy();
		}
	}

	@Test
	public void theDrawersFavoritesOpensTheFavoritesColumn() throws Exception {
		ActivityController<TouiteurMain> controller = start();
		TouiteurMain main = controller.get();
		int columns = ColumnSessionDb.getInstance().getColumns().size();
		try {
			click(openDrawer(main), "Favorites");
			ViewPager pager = main.findViewById(R.id.column_layout);
			// The favorites column is appended at index columns, the old size; up to 50 frames are
			// drawn while the pager moves there.
			for (int i = 0; i < 50 && pager.getCurrentItem() != columns; i++)
				StandInScreen.frame(main.getWindow().getDecorView());
			assertEquals(ColumnPositionStore.ColumnKind.FAV, ColumnSessionDb.getInstance().get(pager.getCurrentItem()).getColumnType());
		} finally {
			// Given the count taken before, close removes the favorites column that was added.
			StandInScreen.close(controller, columns);
		}
	}

	@Test
	public void editColumnsMovesAndRemovesColumnsAndTheSessionKeepsThem() throws Throwable {
		ActivityController<TouiteurMain> controller = start();
		TouiteurMain main = controller.get();
		ColumnSessionDb session = ColumnSessionDb.getInstance();
		// Copied before any edit, so the finally block can rebuild the original columns in their
		// order.
		List<ColumnRestorableTouit<?, ?>> before = new ArrayList<>(session.getColumns());
		try {
			View drawer = openDrawer(main);
			click(drawer, "Edit columns");
			StandInScreen.frame(drawer);
			RecyclerView list = main.findViewById(R.id.expandableListView1);
			// the rows: Edit columns, then the columns; the second goes up, the third is removed
			list.getChildAt(2).findViewById(R.id.ButtonColumnUp).performClick();
			StandInScreen.frame(drawer);
			list.getChildAt(3).findViewById(R.id.ButtonColumnRemove).performClick();
			// With columns c0, c1 and c2, moving c1 up gives c1, c0, c2, and removing c2 leaves c1
			// then c0.
			List<ColumnPositionStore.ColumnKind> expected = List.of(before.get(1).getColumnType(), before.get(0).getColumnType());
			// the session file, read again at the next start
			for (long end = System.currentTimeMillis() + 20000; !expected.equals(stored()) && System.currentTimeMillis() < end; )
				StandInScreen.frame(drawer);
			assertEquals(expected, stored());
			// One row of the list is the Edit columns row, so the list holds 2 columns once the
			// third is removed.
			assertEquals(2, list.getAdapter().getItemCount() - 1);
		} finally {
			// Empties the session and then re-adds the copied columns, which restores both
			// membership and order.
			while (session.size() > 0)
				session.removeColumn(0);
			for (ColumnRestorableTouit<?, ?> column : before)
				session.addColumn(column);
			StandInScreen.frame(main.getWindow().getDecorView());
			controller.pause().stop().destroy();
		}
	}

	@Test
	public void exitClosesTheAppWithNothingRunning() throws Exception {
		ActivityController<TouiteurMain> controller = start();
		TouiteurMain main = controller.get();
		click(openDrawer(main), "Exit");
		StandInScreen.frame(main.getWindow().getDecorView());
		// Exit must finish the activity and switch off both background REST and streaming.
		assertTrue(main.isFinishing());
		assertFalse(BackgroundManager.getInstance().isRestEnabled());
		assertFalse(BackgroundManager.getInstance().isStreamingEnabled());
		assertNull(shadowOf(main.getSystemService(AlarmManager.class)).getNextScheduledAlarm()); // no restart
		controller.pause().stop().destroy();
	}

	private static ActivityController<TouiteurMain> start() throws Exception {
		StandInScreen.signIn();
		return Robolectric.buildActivity(TouiteurMain.class).setup();
	}

	private static View openDrawer(TouiteurMain main) throws InterruptedException {
		((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
		View drawer = main.findViewById(R.id.expandableListView1);
		StandInScreen.frame(main.getWindow().getDecorView());
		return drawer;
	}

	/** Clicks the drawer's row that shows the text. */
	private static void click(View drawer, String text) throws InterruptedException {
		assertTrue(StandInScreen.waitFor(drawer, text));
		RecyclerView list = (RecyclerView) drawer;
		for (int i = 0; i < list.getChildCount(); i++) {
			// Rows with no text1 view, such as column rows, are skipped.
			android.widget.TextView title = list.getChildAt(i).findViewById(android.R.id.text1);
			if (title != null && text.contentEquals(title.getText())) {
				list.getChildAt(i).performClick();
				return;
			}
		}
		// Reached only when the text was shown but no row's title equals it exactly.
		throw new AssertionError("no row " + text);
	}

	/** The kinds of the columns stored in the session file, by position. */
	private static List<ColumnPositionStore.ColumnKind> stored() {
		List<ColumnPositionStore.ColumnKind> kinds = new ArrayList<>();
		try (Cursor cursor = ColumnSessionOpenHelper.getInstance(RuntimeEnvironment.getApplication()).getReadableDatabase()
				.query("session", new String[] { "COLBLOB" }, null, null, null, null, "ID_COLUMN")) {
			while (cursor.moveToNext())
				kinds.add(((ColumnRestorableTouit<?, ?>) ColumnRestorableTouit.deserialize(cursor.getString(0))).getColumnType());
		}
		return kinds;
	}
}
