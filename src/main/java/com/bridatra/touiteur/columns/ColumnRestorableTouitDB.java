package com.bridatra.touiteur.columns;

import android.os.Parcel;

import com.bridatra.touiteur.FragmentColumn;

import org.json.JSONObject;

/**
 * A column of the touits kept in the database, updated in the background; its unread counter adds
 * the counters of its {@link #getCounterTypes() types}.
 */
public abstract class ColumnRestorableTouitDB<F extends FragmentColumn, N> extends ColumnRestorableTouit<F, N> {

	protected ColumnRestorableTouitDB(int columnType) {
		super(columnType);
	}

	protected ColumnRestorableTouitDB(JSONObject settings, int columnType) {
		super(settings, columnType);
	}

	protected ColumnRestorableTouitDB(Parcel source) {
		super(source);
	}

	/**
	 * Declared abstract again, so every database column must list the types it counts instead of
	 * inheriting the empty array.
	 */
	@Override
	public abstract int[] getCounterTypes();
}
