package com.bridatra.touiteur;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;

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
			// insertOrThrow fails the test at once instead of returning -1.
			db.insertOrThrow("session", null, values);
		}
		// The "7" argument matches the integer column 7. The cursor is closed by
		// try-with-resources.
		try (Cursor cursor = db.query("session", new String[] { "COLBLOB" }, "ID_COLUMN=?", new String[] { "7" }, null, null, null)) {
			assertEquals(1, cursor.getCount());
			cursor.moveToFirst();
			assertEquals("{\"second\":2}", cursor.getString(0));
		}
	}
}
