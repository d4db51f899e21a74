/*
 * Handles full PeerTableModel rows in peer_table. The constructors fill in a default
 * PeerTableDatabaseSerializer and PeerTableDatabaseModelHandler. They then reach the base class
 * with the context's PeerDatabaseHelper instance, the table name and the file name mypeers.sqlite.
 * wrapCursor adapts raw cursors to PeerTableCursor so rows can be read through the model getters.
 */
package com.bridatra.touiteur.peertable;

import android.content.Context;
import android.database.Cursor;
import android.support.annotation.NonNull;

import com.bridatra.touiteur.PeerDatabaseHelper;
import com.bridatra.touiteur.base.AbstractSqliteDataSource;
import com.bridatra.touiteur.base.DatabaseModelHandler;
import com.bridatra.touiteur.base.DatabaseSerializer;

/**
 * Reads and writes the peer table directly through the shared PeerDatabaseHelper instead of
 * through the content provider.
 */
public class PeerTableSqliteDataSource extends AbstractSqliteDataSource<PeerTableModel, PeerTableCursor, PeerTableSelection> {

    public PeerTableSqliteDataSource(@NonNull final Context context) {
        this(context, new PeerTableDatabaseSerializer());
    }

    public PeerTableSqliteDataSource(@NonNull final Context context, final DatabaseSerializer<PeerTableModel, PeerTableCursor> databaseSerializer) {
        this(context, new PeerTableDatabaseModelHandler(databaseSerializer));
    }

    public PeerTableSqliteDataSource(@NonNull final Context context, @NonNull final DatabaseModelHandler<PeerTableModel, PeerTableCursor, PeerTableSelection> databaseModelHandler) {
        // PeerTableSqliteMapDataSource passes the same helper, table name and file name, so both
        // sources work on the same rows.
        super(context, PeerDatabaseHelper.getInstance(context), PeerTableColumns.TABLE_NAME, "mypeers.sqlite", databaseModelHandler);
    }

    @Override
    public PeerTableCursor wrapCursor(Cursor cursor) {
        return new PeerTableCursor(cursor);
    }
}
