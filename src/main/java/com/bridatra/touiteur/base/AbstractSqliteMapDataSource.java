/*
 * Adds insert and update by key and value to a typed SQLite map data source, turning the pair into
 * ContentValues through the model handler's serializer before handing them to the base class. It
 * keeps its own reference to the handler, the same object given to the superclass, so callers can
 * reach its selections through getDatabaseModelHandler().
 */
package com.bridatra.touiteur.base;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.support.annotation.NonNull;

import org.calrevio.asyncdb.MapEntry;
import org.calrevio.asyncdb.source.typed.TypedSqliteMapDataSource;

/**
 * A table of keys and values, written through the serializer of its model handler.
 */
public abstract class AbstractSqliteMapDataSource<KEY, VALUE, CURSOR extends AbstractCursor, SELECTION extends AbstractSelection<SELECTION>>
        extends TypedSqliteMapDataSource<KEY, VALUE, CURSOR> {

    @NonNull
    private final MapDatabaseModelHandler<KEY, VALUE, CURSOR, SELECTION> modelHandler;

    public AbstractSqliteMapDataSource(@NonNull Context context, @NonNull SQLiteOpenHelper database, @NonNull String tableName, @NonNull String databaseName,
                                       @NonNull MapDatabaseModelHandler<KEY, VALUE, CURSOR, SELECTION> modelHandler) {
        super(context, database, tableName, databaseName, modelHandler);
        this.modelHandler = modelHandler;
    }

    public Long insert(KEY key, VALUE value) {
        // The third argument is false for an insert and true for an update; what it changes is up
        // to the serializer. Values holding the _id column are refused with IllegalStateException,
        // so the row id is never written from here.
        final ContentValues values = modelHandler.serializer.getContentValuesFromData(key, value, false);
        if (values.containsKey(BaseColumns._ID)) {
            throw new IllegalStateException("you can't write the _id, values:"+values);
        }
        return insert(values);
    }

    public boolean update(KEY key, VALUE value) {
        final ContentValues values = modelHandler.serializer.getContentValuesFromData(key, value, true);
        if (values.containsKey(BaseColumns._ID)) {
            throw new IllegalStateException("you can't write the _id, values:"+values);
        }
        // The key and value are wrapped in a MapEntry that the base class uses to find the row;
        // the returned boolean comes from the base class update.
        return update(new MapEntry<KEY, VALUE>(key, value), values);
    }

    @NonNull
    public MapDatabaseModelHandler<KEY, VALUE, CURSOR, SELECTION> getDatabaseModelHandler() {
        return modelHandler;
    }
}
