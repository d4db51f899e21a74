/*
 * Gives the shared content-provider data source access to peer_table rows through
 * PeerTableColumns.CONTENT_URI. Each of the four convenience constructors fills in one default and
 * delegates. A missing serializer becomes a new PeerTableDatabaseSerializer, and a serializer is
 * wrapped in a PeerTableDatabaseModelHandler. Every path therefore reaches one of the two
 * constructors that call the base class with a resolver or a context. wrapCursor adapts a raw
 * Cursor into a PeerTableCursor, the type the handler and serializer read rows from.
 */
package com.bridatra.touiteur.peertable;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.support.annotation.NonNull;

import com.bridatra.touiteur.base.AbstractContentProviderDataSource;
import com.bridatra.touiteur.base.DatabaseModelHandler;
import com.bridatra.touiteur.base.DatabaseSerializer;

/**
 * Content provider data source for the {@code peer_table} table.
 */
public class PeerTableContentProviderDataSource extends AbstractContentProviderDataSource<PeerTableModel, PeerTableCursor, PeerTableSelection> {

    public PeerTableContentProviderDataSource(@NonNull ContentResolver contentResolver) {
        this(contentResolver, new PeerTableDatabaseSerializer());
    }

    public PeerTableContentProviderDataSource(@NonNull Context context) {
        this(context, new PeerTableDatabaseSerializer());
    }

    public PeerTableContentProviderDataSource(@NonNull ContentResolver contentResolver, @NonNull DatabaseSerializer<PeerTableModel, PeerTableCursor> databaseSerializer) {
        this(contentResolver, new PeerTableDatabaseModelHandler(databaseSerializer));
    }

    public PeerTableContentProviderDataSource(@NonNull Context context, @NonNull DatabaseSerializer<PeerTableModel, PeerTableCursor> databaseSerializer) {
        this(context, new PeerTableDatabaseModelHandler(databaseSerializer));
    }

    public PeerTableContentProviderDataSource(@NonNull ContentResolver contentResolver, @NonNull DatabaseModelHandler<PeerTableModel, PeerTableCursor, PeerTableSelection> modelHandler) {
        // The resolver and context paths end with the same URI, so both kinds of instance address
        // the same table.
        super(contentResolver, PeerTableColumns.CONTENT_URI, modelHandler);
    }

    public PeerTableContentProviderDataSource(@NonNull Context context, @NonNull DatabaseModelHandler<PeerTableModel, PeerTableCursor, PeerTableSelection> modelHandler) {
        super(context, PeerTableColumns.CONTENT_URI, modelHandler);
    }

    @Override
    public PeerTableCursor wrapCursor(Cursor cursor) {
        return new PeerTableCursor(cursor);
    }
}
