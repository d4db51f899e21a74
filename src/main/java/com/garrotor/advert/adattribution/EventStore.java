/*
 * Keeps attribution events waiting to be posted in one SQLite table, one row per event under an
 * autoincrement row id. EventDispatchTask stores new events with add, then repeatedly reads the
 * oldest batch with pending and removes it with delete once the server has taken it, so rows leave
 * the table only after a successful post. The methods that touch the table are synchronized on the
 * single instance that get hands out.
 */
package com.garrotor.advert.adattribution;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

/**
 * Attribution events waiting to be posted to the attribution server, kept in the SDK's database
 * so none is lost while the device is offline.
 */
class EventStore extends SQLiteOpenHelper {

	private static final String DB_NAME = "verve_attribution_events.db";
	private static final int DB_VERSION = 1;
	static final String TABLE = "events";
	private static final String COL_ROW_ID = "_id";

	/**
	 * Shared instance, replaced only when get is called with a different application context.
	 */
	private static EventStore instance;

	private final Context context;

	static synchronized EventStore get(Context context) {
		Context appContext = context.getApplicationContext();
		if (instance == null || instance.context != appContext) {
			instance = new EventStore(appContext);
		}
		return instance;
	}

	private EventStore(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Columns are named by the GeofenceEvent keys, so rows from getContentValues insert
		// directly and DbCursorValues reads them back by the same names.
		db.execSQL("CREATE TABLE " + TABLE + " (" + COL_ROW_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ GeofenceEvent.PARAM_TYPE + " TEXT NOT NULL, "
				+ GeofenceEvent.PARAM_EVENT_TIME + " TEXT NOT NULL, "
				+ GeofenceEvent.PARAM_MONITORED + " TEXT, "
				+ GeofenceEvent.PARAM_MONITORED_ID + " TEXT, "
				+ GeofenceEvent.PARAM_MONITORED_NAME + " TEXT, "
				+ GeofenceEvent.PARAM_MONITORED_SEGMENT_ID + " INTEGER, "
				+ GeofenceEvent.PARAM_EXTERNAL_ID + " TEXT, "
				+ GeofenceEvent.PARAM_EXTERNAL_SOURCE + " TEXT, "
				+ GeofenceEvent.PARAM_EXTERNAL_NAME + " TEXT, "
				+ GeofenceEvent.PARAM_RSSI + " TEXT, "
				+ GeofenceEvent.PARAM_LATITUDE + " REAL, "
				+ GeofenceEvent.PARAM_LONGITUDE + " REAL)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// A version change drops every waiting event along with the table.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE);
		onCreate(db);
	}

	synchronized void add(List<? extends GeofenceEvent> events) {
		SQLiteDatabase db = getWritableDatabase();
		// One transaction for the whole list: insertOrThrow throws on the first bad row, the
		// transaction then ends unsuccessfully and none of the events is stored.
		db.beginTransaction();
		try {
			for (GeofenceEvent event : events) {
				ContentValues row = event.getContentValues();
				db.insertOrThrow(TABLE, null, row);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * The oldest waiting events, at most limit, as the JSON objects the server takes; their row
	 * ids are added to rowIds.
	 */
	synchronized JSONArray pending(int limit, List<Long> rowIds) {
		JSONArray events = new JSONArray();
		// Sorted by row id ascending, so oldest first; with 120 rows and a limit of 50, successive
		// dispatch rounds read 50, 50, 20, then nothing.
		Cursor cursor = getReadableDatabase().query(TABLE, null, null, null, null, null, COL_ROW_ID, String.valueOf(limit));
		try {
			int idColumn = cursor.getColumnIndexOrThrow(COL_ROW_ID);
			while (cursor.moveToNext()) {
				// Ids and JSON objects are added in step, so rowIds lists exactly the rows in the
				// returned array.
				rowIds.add(cursor.getLong(idColumn));
				events.put(GeofenceEvent.createJSONObject(new DbCursorValues(cursor)));
			}
		} finally {
			cursor.close();
		}
		return events;
	}

	synchronized void delete(List<Long> rowIds) {
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			for (Long rowId : rowIds) {
				db.delete(TABLE, COL_ROW_ID + "=?", new String[]{String.valueOf(rowId)});
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	synchronized int count() {
		Cursor cursor = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM " + TABLE, null);
		try {
			return cursor.moveToFirst() ? cursor.getInt(0) : 0;
		} finally {
			cursor.close();
		}
	}

	static List<Long> newIdList() {
		return new ArrayList<Long>();
	}
}
