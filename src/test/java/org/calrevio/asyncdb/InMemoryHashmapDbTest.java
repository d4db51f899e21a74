/*
 * A Robolectric test checks that an InMemoryHashmapDb subclass writes put and remove calls to a
 * SQLite table named Colors, keyed by NAME. A second map, built on a new data source over the same
 * open helper, must then read back only the final state. The handler selects and reads rows.
 * Colors turns each key and value into a row, and flush waits for queued database work before the
 * reload.
 */
package org.calrevio.asyncdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.calrevio.asyncdb.source.MapDatabaseElementHandler;
import org.calrevio.asyncdb.source.SqliteMapDataSource;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class InMemoryHashmapDbTest {

	/**
	 * A key maps to the row selected with NAME=? and the key as its only argument. The value is
	 * read from the COLOR column as an int.
	 */
	static final MapDatabaseElementHandler<String, Integer> handler = new MapDatabaseElementHandler<String, Integer>() {
		@Override
		public String getKeySelectClause(String key) {
			return "NAME=?";
		}

		@Override
		public String[] getKeySelectArgs(String key) {
			return new String[] { key };
		}

		@Override
		public String cursorToKey(Cursor cursor) {
			return cursor.getString(cursor.getColumnIndex("NAME"));
		}

		@Override
		public Integer cursorToValue(Cursor cursor) {
			return cursor.getInt(cursor.getColumnIndex("COLOR"));
		}
	};

	static final class Colors extends InMemoryHashmapDb<String, Integer> {
		Colors(SqliteMapDataSource<String, Integer> source) {
			super(source, "Colors", null);
		}

		@Override
		protected ContentValues getValuesFromData(String key, Integer value, boolean update) {
			// The update flag is ignored, so inserts and updates both write NAME and COLOR.
			ContentValues values = new ContentValues(2);
			values.put("NAME", key);
			values.put("COLOR", value);
			return values;
		}

		/**
		 * The latch is counted down only when this operation runs after the ones queued before it.
		 * The assertion fails after 10 seconds.
		 */
		void flush() throws InterruptedException {
			final CountDownLatch done = new CountDownLatch(1);
			scheduleCustomOperation(new AsynchronousDbOperation() {
				@Override
				public void runInMemoryDbOperation(AsynchronousDbHelper<?, ?> db) {
					done.countDown();
				}
			});
			assertTrue(done.await(10, TimeUnit.SECONDS));
		}
	}

	/**
	 * The helper is created lazily in source() and shared, so the reload sees the same database.
	 * It is closed after each test.
	 */
	private SQLiteOpenHelper openHelper;

	private SqliteMapDataSource<String, Integer> source() {
		Context context = RuntimeEnvironment.getApplication();
		if (openHelper == null)
			openHelper = new SQLiteOpenHelper(context, "Colors.sqlite", null, 1) {
				@Override
				public void onCreate(SQLiteDatabase db) {
					// no ON CONFLICT clause: a second insert of a key would fail, so a known key must be updated
					db.execSQL("CREATE TABLE Colors (NAME VARCHAR primary key, COLOR INTEGER not null);");
				}

				@Override
				public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
				}
			};
		return new SqliteMapDataSource<String, Integer>(context, openHelper, "Colors", "Colors.sqlite", handler);
	}

	@After
	public void closeDatabase() {
		if (openHelper != null) openHelper.close();
	}

	@Test
	public void valuesSetAndRemovedAreReadBackOnReload() throws Exception {
		Colors colors = new Colors(source());
		// Loading must finish first, because the previous values returned by put and remove come
		// from the in-memory map.
		colors.waitForDataLoaded();
		colors.put("bob", 1);
		colors.put("ann", 2);
		// Putting an existing key returns its old value, 1. The stored row must then be updated,
		// since a second insert of "bob" would break the primary key.
		assertEquals(Integer.valueOf(1), colors.put("bob", 3));
		// Removing "ann" returns its value, 2, and its row must also leave the table.
		assertEquals(Integer.valueOf(2), colors.remove("ann"));
		// Without the flush, the reload could read the table before the queued writes ran.
		colors.flush();

		Colors reloaded = new Colors(source());
		reloaded.waitForDataLoaded();
		// Only "bob" should remain, now with 3, and "ann" should be absent.
		assertEquals(1, reloaded.size());
		assertEquals(Integer.valueOf(3), reloaded.get("bob"));
		assertNull(reloaded.get("ann"));
	}
}
