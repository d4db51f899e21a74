/*
 * Adapts an ItemMapper to the database library's element-handler interface. Rows arrive as plain
 * Cursors and are cast to the subclass's cursor type before the mapper builds the model.
 * Subclasses supply toSelection, which turns a model into the where clause and arguments that
 * identify its row.
 */
package com.bridatra.touiteur.database;

import android.database.Cursor;

import org.calrevio.asyncdb.InvalidDbEntry;
import org.calrevio.asyncdb.source.typed.TypedDatabaseElementHandler;

public abstract class ItemHandler<
				MODEL extends Model,
				CURSOR extends ColumnCachingCursor,
				SELECTION extends IdListBase<SELECTION>>
		implements TypedDatabaseElementHandler<MODEL> {

	public final ItemMapper<MODEL, CURSOR> mapper;

	public ItemHandler(ItemMapper<MODEL, CURSOR> mapper) {
		this.mapper = mapper;
	}

	protected abstract SELECTION toSelection(MODEL update);

	@SuppressWarnings("unchecked")
	@Override
	public MODEL cursorToItem(Cursor cursor) throws InvalidDbEntry {
		return readItem((CURSOR) cursor);
	}

	@Override
	public String getItemSelectClause(MODEL model) {
		// A null model gives an empty clause without calling toSelection.
		return model != null ? toSelection(model).whereClause.toString() : ""; //$NON-NLS-1$
	}

	@Override
	public String[] getItemSelectArgs(MODEL model) {
		return toSelection(model).getWhereArgs();
	}

	public final MODEL readItem(CURSOR cursor) throws InvalidDbEntry {
		return mapper.fromCursor(cursor);
	}

}
