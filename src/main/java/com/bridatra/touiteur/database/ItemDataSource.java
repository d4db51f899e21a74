package com.bridatra.touiteur.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import org.calrevio.asyncdb.source.typed.TypedSqliteDataSource;

public abstract class ItemDataSource<
		MODEL extends Model,
		CURSOR extends ColumnCachingCursor,
		SELECTION extends IdListBase<SELECTION>>
		extends TypedSqliteDataSource<MODEL, CURSOR> {

	public final ItemHandler<MODEL, CURSOR, SELECTION> itemHandler;

	public ItemDataSource(Context context, SQLiteOpenHelper helper, String table, String idTable, ItemHandler<MODEL, CURSOR, SELECTION> itemHandler) {
		super(context, helper, table, idTable, itemHandler);
		this.itemHandler = itemHandler;
	}

	public final Long addItem(MODEL item) {
		ContentValues values = itemHandler.mapper.toValues(item, false);
		// Rejects writes that set _id, so the table always assigns the id itself.
		if (values.containsKey(BaseColumns._ID))
			throw new IllegalStateException("you can't write the _id, values:"+values); //$NON-NLS-1$
		// The returned Long is whatever the typed source's insert gives back for the new row.
		return insert(values);
	}

	public final boolean saveItem(MODEL item) {
		// Asks the mapper for the update values; _id must still be missing from them or this
		// throws.
		ContentValues values = itemHandler.mapper.toValues(item, true);
		if (values.containsKey(BaseColumns._ID))
			throw new IllegalStateException("you can't write the _id, values:"+values); //$NON-NLS-1$
		return update(item, values);
	}

	public final CURSOR queryItems(String[] columns, SELECTION selection, String orderBy, String limit) {
		// The selection supplies both the where clause and its arguments, so they stay in step; no
		// grouping or having is applied.
		return query(columns, selection.whereClause.toString(), selection.getWhereArgs(), null, null, orderBy, limit);
	}

}
