/*
 * Map-style handler for peer_table that keeps key and value separate. It reads and writes through
 * a MapDatabaseSerializer, by default the shared PeerTableMapDatabaseSerializer instance. It
 * locates a stored entry with a PeerTableSelection built from the key, by id when the id is
 * positive and otherwise by screen and network.
 */
package com.bridatra.touiteur.peertable;

import android.support.annotation.NonNull;

import com.bridatra.touiteur.base.MapDatabaseModelHandler;
import com.bridatra.touiteur.base.MapDatabaseSerializer;

public class PeerTableMapDatabaseModelHandler extends MapDatabaseModelHandler<PeerTableKey, PeerTableValue, PeerTableCursor, PeerTableSelection> {

    public PeerTableMapDatabaseModelHandler() {
        this(PeerTableMapDatabaseSerializer.INSTANCE);
    }

    public PeerTableMapDatabaseModelHandler(@NonNull MapDatabaseSerializer<PeerTableKey, PeerTableValue, PeerTableCursor> databaseSerializer) {
        super(databaseSerializer);
    }

    @Override
    protected PeerTableSelection getItemSelection(@NonNull PeerTableKey item) {
        return new PeerTableSelection(item);
    }
}
