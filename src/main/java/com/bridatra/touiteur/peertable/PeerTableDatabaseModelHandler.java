/*
 * Adapts the generic model handler to peer_table. It serializes full PeerTableModel rows through
 * the given PeerTableDatabaseSerializer, or a default one. It locates a stored item with a
 * PeerTableSelection built from that item, by id when the id is positive and otherwise by screen
 * and network.
 */
package com.bridatra.touiteur.peertable;

import android.support.annotation.NonNull;

import com.bridatra.touiteur.base.DatabaseModelHandler;
import com.bridatra.touiteur.base.DatabaseSerializer;

public class PeerTableDatabaseModelHandler extends DatabaseModelHandler<PeerTableModel, PeerTableCursor, PeerTableSelection> {

    public PeerTableDatabaseModelHandler() {
        this(new PeerTableDatabaseSerializer());
    }

    public PeerTableDatabaseModelHandler(DatabaseSerializer<PeerTableModel, PeerTableCursor> databaseSerializer) {
        super(databaseSerializer);
    }

    @Override
    protected PeerTableSelection getItemSelection(@NonNull PeerTableModel item) {
        return new PeerTableSelection(item);
    }
}
