/*
 * Writes three session rows straight into the database from DBColumnSessionsSQLiteOpenHelper. It
 * then checks that SessionSelection builds a where clause and an argument list that
 * SQLiteDatabase.query accepts, reading results back through SessionCursor. Each selection's sel()
 * and args() are passed together, so their placeholders and values must stay in step.
 */
package com.bridatra.touiteur.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import com.bridatra.touiteur.DBColumnSessionsSQLiteOpenHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SessionSelectionTest {

	@Test
	public void storedColumnsAreFoundByTheirSelection() {
		SQLiteDatabase db = DBColumnSessionsSQLiteOpenHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase();
		// insertOrThrow throws instead of returning -1, so a failed write stops the test here
		// rather than showing up later as a wrong count.
		db.insertOrThrow(SessionColumns.TABLE_NAME, null, new SessionContentValues().putIdColumn(3).putColblob("timeline").values());
		db.insertOrThrow(SessionColumns.TABLE_NAME, null, new SessionContentValues().putIdColumn(4).putColblob("mentions").values());
		db.insertOrThrow(SessionColumns.TABLE_NAME, null, new SessionContentValues().putIdColumn(5).putColblob("search cats").values());

		// Matching on one id returns only the row stored with id 4, whose colblob is "mentions".
		SessionSelection one = new SessionSelection().idColumn(4);
		try (SessionCursor cursor = new SessionCursor(db.query(SessionColumns.TABLE_NAME, null, one.sel(), one.args(), null, null, null))) {
			assertEquals(1, cursor.getCount());
			assertTrue(cursor.moveToFirst());
			assertEquals(4, cursor.getIdColumn());
			assertEquals("mentions", cursor.getColblob());
		}

		// Conditions joined by and() must both hold: id above 3 keeps 4 and 5, and of those only
		// "search cats" contains "cat", so one row remains.
		SessionSelection both = new SessionSelection().idColumnGt(3).and().colblobContains("cat");
		try (SessionCursor cursor = new SessionCursor(db.query(SessionColumns.TABLE_NAME, null, both.sel(), both.args(), null, null, null))) {
			assertEquals(1, cursor.getCount());
			assertTrue(cursor.moveToFirst());
			assertEquals("search cats", cursor.getColblob());
		}

		// Passing several ids matches a row whose id equals either of them: 3 and 5 are stored and
		// 4 is left out, so the count is 2.
		SessionSelection any = new SessionSelection().idColumn(3, 5);
		try (SessionCursor cursor = new SessionCursor(db.query(SessionColumns.TABLE_NAME, null, any.sel(), any.args(), null, null, SessionColumns.DEFAULT_ORDER))) {
			assertEquals(2, cursor.getCount());
		}
	}
}
