/*
 * Keeps one counter per TouitType in an in-memory map guarded by mDataLock, backed by a single
 * SQLite table keyed by the type's ordinal. setCounter changes the map and flags it as changed
 * before asking the superclass to store it, and stored rows are turned back into map entries by
 * looking up the ordinal. All callers share one instance.
 */
package com.bridatra.touiteur;

import com.bridatra.touiteur.log.TouiteurLog;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bridatra.db.InMemoryHashmapDb;
import com.bridatra.socialapi.TouitType;

import java.util.Map;

public class TouitCountersManager extends InMemoryHashmapDb<TouitType, Integer> {

	private static final String DATABASE_NAME = "Counters.sqlite";
	private static final int DATABASE_VERSION = 1;
	private static final String TABLE_NAME = "Counters";
	/**
	 * TYPE is the primary key, so each type has at most one row.
	 */
	private static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
			+"TYPE INTEGER not null, "
			+"COUNT INTEGER default 0, "
			+"PRIMARY KEY (TYPE));";

	private static TouitCountersManager mInstance;
	private TouitCountersManager(Context context) {
		super(context, DATABASE_NAME, DATABASE_VERSION, TouiteurLog.getSimpleLogger(context, false));
	}

	/**
	 * Singleton instance
	 */
	public synchronized static TouitCountersManager getInstance(Context context) {
		if(mInstance == null)
			mInstance = new TouitCountersManager(context);
		return(mInstance);
	}

	/**
	 * @param type
	 * @param count
	 * @see TouitType
	 */
	public void setCounter(TouitType type, int count) {
		mDataLock.lock();
		// A type with no entry counts as 0, so setting 0 for it changes nothing and flags nothing.
		int oldCount = 0;
		if (!mData.containsKey(type)) {
		} else {
			oldCount = mData.get(type).intValue();
		}
		// Only a different value flags the map as changed; an equal value leaves both the map and
		// the flag alone.
		if (count!=oldCount) {
			mData.put(type, count);
			setChanged(true);
		}
		mDataLock.unlock();

		// Storing is requested after mDataLock is released.
		storeToDB(false);
	}

	/**
	 * @param type
	 * @return the counter for this type, 0 if none is stored
	 * @see TouitType
	 */
	public int getCounter(TouitType type) {
		mDataLock.lock();
		int count = 0;
		if (!mData.containsKey(type)) {
		} else {
			count = mData.get(type).intValue();
		}
		mDataLock.unlock();
		return count;
	}

	@Override
	protected String getCreateTable() {
		return CREATE_TABLE;
	}

	@Override
	protected String getTableName() {
		return TABLE_NAME;
	}

	/* (non-Javadoc)
	 * @see com.bridatra.db.InMemoryHashmapDb#onUpgrade(android.database.sqlite.SQLiteDatabase, int, int)
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/* (non-Javadoc)
	 * @see com.bridatra.db.InMemoryHashmapDb#getItemDBValues(android.database.sqlite.SQLiteDatabase, java.lang.Object, java.lang.Object, android.content.ContentValues)
	 */
	@Override
	protected boolean getItemDBValues(SQLiteDatabase db, TouitType key, Integer val, ContentValues stringValues) {
		// The type is stored as its ordinal, for example 2 for the third constant, so reordering
		// TouitType's constants would move stored counts to other types.
		stringValues.put("TYPE", key.ordinal());
		stringValues.put("COUNT", val);
		return true;
	}

	/* (non-Javadoc)
	 * @see com.bridatra.db.InMemoryHashmapDb#getEntryFromCursor(android.database.Cursor)
	 */
	@Override
	protected Map.Entry<TouitType, Integer> getEntryFromCursor(Cursor c) {
		int colType = c.getColumnIndex("TYPE");
		int colCount = c.getColumnIndex("COUNT");
		// Undoes the ordinal encoding; a stored ordinal outside TouitType's range throws
		// ArrayIndexOutOfBoundsException.
		return new MapEntry<TouitType, Integer>(TouitType.values()[c.getInt(colType)], c.getInt(colCount));
	}
}
