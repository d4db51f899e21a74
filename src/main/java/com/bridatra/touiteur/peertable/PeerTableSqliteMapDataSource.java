/*
 * Key/value counterpart of PeerTableSqliteDataSource, using the same helper, table and
 * mypeers.sqlite file. By default it wraps the PeerTableMapDatabaseSerializer singleton in a
 * PeerTableMapDatabaseModelHandler. Besides the base operations, which take key and value
 * separately, it accepts a single object implementing both interfaces and passes that object in
 * both roles.
 */
package com.bridatra.touiteur.peertable;

import android.content.Context;
import android.database.Cursor;
import android.support.annotation.NonNull;

import com.bridatra.touiteur.PeerDatabaseHelper;
import com.bridatra.touiteur.base.AbstractSqliteMapDataSource;
import com.bridatra.touiteur.base.MapDatabaseModelHandler;
import com.bridatra.touiteur.base.MapDatabaseSerializer;

public class PeerTableSqliteMapDataSource extends AbstractSqliteMapDataSource<PeerTableKey, PeerTableValue, PeerTableCursor, PeerTableSelection> {


    public PeerTableSqliteMapDataSource(@NonNull final Context context) {
        this(context, PeerTableMapDatabaseSerializer.INSTANCE);
    }

    public PeerTableSqliteMapDataSource(@NonNull final Context context, final MapDatabaseSerializer<PeerTableKey, PeerTableValue, PeerTableCursor> databaseSerializer) {
        this(context, new PeerTableMapDatabaseModelHandler(databaseSerializer));
    }

    public PeerTableSqliteMapDataSource(@NonNull final Context context, @NonNull final MapDatabaseModelHandler<PeerTableKey, PeerTableValue, PeerTableCursor, PeerTableSelection> databaseModelHandler) {
        super(context, PeerDatabaseHelper.getInstance(context), PeerTableColumns.TABLE_NAME, "mypeers.sqlite", databaseModelHandler);
    }

    @Override
    public PeerTableCursor wrapCursor(Cursor cursor) {
        return new PeerTableCursor(cursor);
    }

    /**
     * The intersection bound lets a PeerTableImpl or a PeerTableCursor be passed directly; the
     * base insert receives the same object as key and value.
     */
    public <MODEL extends PeerTableKey & PeerTableValue> Long insert(MODEL item) {
        return insert(item, item);
    }
    
    /**
     * The item serves as the key that selects the row and as the source of the new name, avatar
     * and fresh values.
     */
    public <MODEL extends PeerTableKey & PeerTableValue> boolean update(MODEL item) {
        return update(item, item);
    }
}
