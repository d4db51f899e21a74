/*
 * Robolectric tests check that an InMemoryDbArrayList subclass over a SQLite table named Names
 * does three things: it writes adds, removes and replaces through to the table; it drops rows that
 * the handler rejects while loading; and it trims older rows with DatabasePurgerMaxDate. Each test
 * builds its data sources over one SQLiteOpenHelper, which is created lazily and closed after the
 * test. The flush method waits until the database thread has run everything queued before it, so
 * tests call it before they query the table or load a second list.
 */
package org.calrevio.asyncdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.calrevio.asyncdb.purge.DatabasePurgerMaxDate;
import org.calrevio.asyncdb.source.DatabaseElementHandler;
import org.calrevio.asyncdb.source.SqliteDataSource;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class InMemoryDbArrayListTest {

	/**
	 * The table has NAME as its primary key and a DATE column that defaults to 0. Version 1 with
	 * an empty onUpgrade means no migration ever runs.
	 */
	static SQLiteOpenHelper openHelper(Context context) {
		return new SQLiteOpenHelper(context, "Names.sqlite", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE Names (NAME VARCHAR primary key, DATE LONG default 0);");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
	}

	/**
	 * Each item maps to exactly one row, selected with NAME=? and the item as its only argument.
	 */
	static final DatabaseElementHandler<String> handler = new DatabaseElementHandler<String>() {
		@Override
		public String getItemSelectClause(String item) {
			return "NAME=?";
		}

		@Override
		public String[] getItemSelectArgs(String item) {
			return new String[] { item };
		}

		@Override
		public String cursorToItem(Cursor cursor) throws InvalidDbEntry {
			final String name = cursor.getString(cursor.getColumnIndex("NAME"));
			// A rejected name carries its own select arguments in the InvalidEntry. The
			// unreadableRowsAreDeletedWhenLoading test relies on such a row leaving the table, not
			// just the list.
			if (name.startsWith("bad"))
				throw new InvalidDbEntry(new InvalidEntry() {
					@Override
					public String[] getSelectArgs() {
						return new String[] { name };
					}
				});
			return name;
		}
	};

	static final class Names extends InMemoryDbArrayList<String> {
		Names(SqliteDataSource<String> source) {
			super(source, "Names", null);
		}

		@Override
		public ContentValues getValuesFromData(String data, boolean update) {
			ContentValues values = new ContentValues(2);
			values.put("NAME", data);
			// DATE holds the character code of the last character. For example, "n3" gives 51 and
			// "n4" gives 52, so dates rise with each name in the purge test.
			values.put("DATE", (int) data.charAt(data.length() - 1));
			return values;
		}

		ArrayList<String> items() {
			// The method waits for the initial load and then copies under mDataLock. The caller
			// gets a snapshot that later changes to the list do not alter.
			waitForDataLoaded();
			mDataLock.lock();
			try {
				return new ArrayList<String>(getList());
			} finally {
				mDataLock.unlock();
			}
		}

		/** Waits until the operations scheduled before have run on the database thread. */
		void flush() throws InterruptedException {
			// The no-op operation runs only after the operations queued before it, so its
			// countDown marks them done. The assertion fails if that takes more than 10 seconds.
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
	 * The same helper is shared by every source() call in a test, so a reloaded list reads the
	 * same database.
	 */
	private SQLiteOpenHelper openHelper;

	private SqliteDataSource<String> source() {
		Context context = RuntimeEnvironment.getApplication();
		if (openHelper == null) openHelper = openHelper(context);
		return new SqliteDataSource<String>(context, openHelper, "Names", "Names.sqlite", handler);
	}

	@After
	public void closeDatabase() {
		if (openHelper != null) openHelper.close();
	}

	@Test
	public void changesAreStoredAndReadBackOnReload() throws Exception {
		Names names = new Names(source());
		final int[] told = new int[1];
		names.addListener(new InMemoryDbListener<String>() {
			@Override
			public void onMemoryDbChanged(AsynchronousDbHelper<String, ?> db) {
				told[0]++;
			}
		});
		assertEquals(Arrays.asList(), names.items());
		names.add("a");
		names.add("b");
		names.add("c");
		names.remove("a");
		// Replacing "c" with itself at its own index exercises an update of an existing row rather
		// than an insert.
		names.replace(names.indexOf("c"), "c");
		names.flush();
		// This runs the tasks pending on the main looper, so any change notification posted there
		// is delivered before told is checked.
		ShadowLooper.idleMainLooper();
		assertTrue(told[0] > 0);

		// A fresh list over a new data source reads only from the table, so this checks what was
		// persisted: "a" was removed and "b" and "c" remain.
		Names reloaded = new Names(source());
		assertEquals(Arrays.asList("b", "c"), reloaded.items());
	}

	@Test
	public void unreadableRowsAreDeletedWhenLoading() throws Exception {
		SqliteDataSource<String> source = source();
		ContentValues values = new ContentValues();
		values.put("NAME", "bad1");
		// The rows are inserted through the data source, bypassing the list, and DATE takes its
		// default of 0. The second insert reuses values with NAME overwritten.
		source.insert(values);
		values.put("NAME", "good");
		source.insert(values);

		Names names = new Names(source);
		assertEquals(Arrays.asList("good"), names.items());
		// Flushing lets work queued during loading finish. The count of 1 shows the "bad1" row was
		// removed from the table as well.
		names.flush();
		try (Cursor cursor = source.query(new String[] { "NAME" }, null, null, null, null, null, null)) {
			assertEquals(1, cursor.getCount());
		}
	}

	@Test
	public void purgeKeepsTheNewestRows() throws Exception {
		SqliteDataSource<String> source = source();
		Names names = new Names(source);
		// With these arguments, the test expects no purge after three inserts and only the two
		// rows with the largest DATE after the fourth.
		names.setPurgeHandler(new DatabasePurgerMaxDate(2, 4, "DATE", source));
		names.add("n1");
		names.add("n2");
		names.add("n3");
		names.flush();
		// three inserts: not yet the fourth one that triggers the purge
		try (Cursor cursor = source.query(null, null, null, null, null, null, null)) {
			assertEquals(3, cursor.getCount());
		}
		names.add("n4");
		names.flush();
		// Rows are ordered by NAME, so "n3" coming first means "n1" (DATE 49) and "n2" (DATE 50)
		// were dropped, while "n3" (51) and "n4" (52) were kept.
		try (Cursor cursor = source.query(new String[] { "NAME" }, null, null, null, null, "NAME", null)) {
			assertEquals(2, cursor.getCount());
			cursor.moveToFirst();
			assertEquals("n3", cursor.getString(0));
		}
	}
}
