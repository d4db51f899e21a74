/*
 * Data source for peer_table in mypeers.sqlite. Its constructors chain a mapper into a query
 * factory and that into the base source.
 */
package com.bridatra.touiteur.peers;

import android.content.Context;
import android.database.Cursor;

import com.bridatra.touiteur.PeerDatabaseHelper;
import com.bridatra.touiteur.database.ItemDataSource;
import com.bridatra.touiteur.database.ItemHandler;
import com.bridatra.touiteur.database.ItemMapper;

public final class PeerDatabase extends ItemDataSource<Peer, PeerCursor, PeerQuery> {
    public PeerDatabase(Context context) {
        this(context, new PeerDataMapper());
    }

    private PeerDatabase(Context context, ItemMapper<Peer, PeerCursor> itemMapper) {
        this(context, new PeerQueryFactory(itemMapper));
    }

    private PeerDatabase(Context context, ItemHandler<Peer, PeerCursor, PeerQuery> itemHandler) {
        // Opens through the shared PeerDatabaseHelper instance for this context.
        super(context, PeerDatabaseHelper.getInstance(context), "peer_table", "mypeers.sqlite", itemHandler);
    }

    @Override
    public Cursor wrapCursor(Cursor c) {
        // Wrapping lets fromCursor receive typed PeerCursor rows.
        return new PeerCursor(c);
    }
}
