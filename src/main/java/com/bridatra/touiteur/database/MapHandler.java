/*
 * Adapts a KeyValueMapper to the library's map element-handler interface. Row objects are cast to
 * the subclass's cursor type, and the mapper reads the key and the value from them in separate
 * calls. Subclasses supply toSelection, which turns a key into a where clause and its arguments.
 */
package com.bridatra.touiteur.database;

import org.calrevio.asyncdb.InvalidDbEntry;
import org.calrevio.asyncdb.source.typed.TypedMapDatabaseElementHandler;

public abstract class MapHandler<
		KEY,
		VALUE,
		CURSOR extends ColumnCachingCursor,
		SELECTION extends IdListBase<SELECTION>>
		implements TypedMapDatabaseElementHandler<KEY, VALUE> {

	public final KeyValueMapper<KEY, VALUE, CURSOR> mapper;

	public MapHandler(KeyValueMapper<KEY, VALUE, CURSOR> mapper) {
		this.mapper = mapper;
	}

	@Override
	public KEY cursorToKey(Object o) throws InvalidDbEntry {
		@SuppressWarnings("unchecked")
		CURSOR cursor = (CURSOR) o;
		return mapper.readKey(cursor);
	}

	@Override
	public VALUE cursorToValue(Object o) {
		@SuppressWarnings("unchecked")
		CURSOR cursor = (CURSOR) o;
		return mapper.readValue(cursor);
	}

	protected abstract SELECTION toSelection(KEY model);

	@Override
	public String getKeySelectClause(KEY key) {
		// A null key gives an empty clause without calling toSelection.
		return key != null ? toSelection(key).whereClause.toString() : ""; //$NON-NLS-1$
	}

	@Override
	public String[] getKeySelectArgs(KEY key) {
		return toSelection(key).getWhereArgs();
	}

}
