/*
 * Typed SQLite data source that binds a table to a DatabaseModelHandler. The handler's serializer
 * turns a model into ContentValues for insert and update, and a selection object supplies the
 * WHERE clause and its arguments for queries. Both constructors pass the handler to
 * TypedSqliteDataSource and also keep it here for these typed helpers.
 */
package com.bridatra.touiteur.base;

import android.annotation.TargetApi;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.provider.BaseColumns;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.calrevio.asyncdb.source.typed.TypedSqliteDataSource;

public abstract class AbstractSqliteDataSource<MODEL extends BaseModel, CURSOR extends AbstractCursor, SELECTION extends AbstractSelection<SELECTION>>
        extends TypedSqliteDataSource<MODEL, CURSOR> {

    @NonNull
    private final DatabaseModelHandler<MODEL, CURSOR, SELECTION> modelHandler;

    /**
     * Variant without a database name, annotated for API level 14; the other constructor also
     * takes databaseName.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public AbstractSqliteDataSource(@NonNull Context context, @NonNull SQLiteOpenHelper database, @NonNull String tableName,
                                    @NonNull DatabaseModelHandler<MODEL, CURSOR, SELECTION> dbModelHandler) {
        super(context, database, tableName, dbModelHandler);
        this.modelHandler = dbModelHandler;
    }

    public AbstractSqliteDataSource(@NonNull Context context, @NonNull SQLiteOpenHelper database, @NonNull String tableName, @NonNull String databaseName,
                                    @NonNull DatabaseModelHandler<MODEL, CURSOR, SELECTION> dbModelHandler) {
        super(context, database, tableName, databaseName, dbModelHandler);
        this.modelHandler = dbModelHandler;
    }

    /**
     * Insert a dataModel in the database without its _id
     */
    public Long insert(MODEL dataModel) {
        // The serializer is called with false. If the values still contain _id, an
        // IllegalStateException is thrown before anything is written.
        final ContentValues contentValuesFromData = this.modelHandler.serializer.getContentValuesFromData(dataModel, false);
        if (contentValuesFromData.containsKey(BaseColumns._ID)) {
            throw new IllegalStateException("you can't write the _id, values:"+contentValuesFromData);
        }
        return insert(contentValuesFromData);
    }

    /**
     * update a dataModel in the database with its _id
     */
    public boolean update(final MODEL dataModel) {
        // The serializer is called with true, but _id must still be absent; the row to change is
        // located by passing dataModel itself to the parent update.
        final ContentValues contentValuesFromData = this.modelHandler.serializer.getContentValuesFromData(dataModel, true);
        if (contentValuesFromData.containsKey(BaseColumns._ID)) {
            throw new IllegalStateException("you can't write the _id, values:"+contentValuesFromData);
        }
        return update(dataModel, contentValuesFromData);
    }

    public CURSOR query(@Nullable String[] projection, @NonNull SELECTION selection, @Nullable String groupBy, @Nullable String having, @Nullable String sortOrder, @Nullable String limit) {
        // Unpacks the selection into its clause string and argument array, in the order the parent
        // query expects.
        return query(projection, selection.sel(), selection.args(), groupBy, having, sortOrder, limit);
    }

    @NonNull
    public DatabaseModelHandler<MODEL, CURSOR, SELECTION> getDatabaseModelHandler() {
        return this.modelHandler;
    }
}
