/*
 * Tests the stored column session: a raw row read back from the session table, the move of a
 * column from the old columnSession.sqlite file, the equality of a search column built from an old
 * key, and swapping columns in ColumnSessionDb.
 */
package com.bridatra.touiteur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import com.bridatra.touiteur.columns.ColumnRestorableDBMentions;
import com.bridatra.touiteur.columns.ColumnRestorableFacebookWall;
import com.bridatra.touiteur.columns.ColumnRestorableTouit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ColumnSessionDatabaseTest {
	@Test
	public void aSavedColumnReadsBack() {
		SQLiteDatabase db = DBColumnSessionsSQLiteOpenHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase();
		{
			String blob = "{\"second\":2}";
			ContentValues values = new ContentValues();
			values.put("ID_COLUMN", 7);
			values.put("COLBLOB", blob);
			// insertOrThrow throws on failure instead of returning -1, so a schema mismatch fails
			// the test here.
			db.insertOrThrow("session", null, values);
		}
		// The cursor is closed by try-with-resources even when an assertion fails.
		try (Cursor cursor = db.query("session", new String[] { "COLBLOB" }, "ID_COLUMN=?", new String[] { "7" }, null, null, null)) {
			assertEquals(1, cursor.getCount());
			cursor.moveToFirst();
			assertEquals("{\"second\":2}", cursor.getString(0));
		}
	}

	@Test
	public void theOldSessionsColumnsMoveToTheNewSession() {
		// The old file is written before ColumnSessionDb is first used in this test, so its
		// loading finds the old Session table and takes its column.
		SQLiteDatabase old = RuntimeEnvironment.getApplication().openOrCreateDatabase("columnSession.sqlite", Context.MODE_PRIVATE, null);
		old.execSQL("CREATE TABLE Session (COLBLOB VARCHAR)");
		ContentValues values = new ContentValues();
		values.put("COLBLOB", new ColumnRestorableDBMentions().serialize());
		old.insertOrThrow("Session", null, values);
		old.close();

		ColumnSessionDb.getInstance().waitForDataLoaded();
		assertEquals(1, ColumnSessionDb.getInstance().getColumns().size()); // the old column, not the three defaults
		assertEquals(new ColumnRestorableDBMentions(), ColumnSessionDb.getInstance().getColumns().get(0));
	}

	@Test
	public void aSearchColumnFromAnOldNumericKeyIsFoundAmongTheSameSearchWithItsText() {
		// A HashSet finds an element only when both hashCode and equals agree, so this checks that
		// id 3 from the old key matches the same id with a text.
		assertTrue(new HashSet<>(Collections.singleton(ColumnIDSearch.fromKey("twsearch:3"))).contains(new ColumnIDSearch(3, "foo")));
	}

	@Test
	public void twoColumnsSwapWithoutTellingTheListeners() throws Throwable {
		ColumnSessionDb session = ColumnSessionDb.getInstance();
		session.waitForDataLoaded();
		session.addColumn(new ColumnRestorableFacebookWall());
		List<ColumnRestorableTouit<?, ?>> before = session.getColumns();
		// addColumn puts the new wall column last, so its index is size - 1.
		int wall = before.size() - 1;
		try {
			// The last argument asks for the swap without notifying listeners, as the test name
			// says; the swap itself must still report true.
			assertTrue(session.swapColumns(0, wall, false));
			assertEquals(before.get(wall), session.getColumns().get(0));
			assertEquals(before.get(0), session.getColumns().get(wall));
		} finally {
			// Removes the wall column again by equality so later tests see the session as before,
			// whether or not the asserts passed.
			session.removeColumn(session.getColumns().indexOf(new ColumnRestorableFacebookWall()));
		}
	}
}
