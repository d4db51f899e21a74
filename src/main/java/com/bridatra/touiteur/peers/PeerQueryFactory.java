/*
 * Supplies the peer mapper to the generic handler and turns a Peer into a query for its row.
 */
package com.bridatra.touiteur.peers;

import com.bridatra.touiteur.database.ItemHandler;
import com.bridatra.touiteur.database.ItemMapper;

public final class PeerQueryFactory extends ItemHandler<Peer, PeerCursor, PeerQuery> {
    @Override
    public PeerQuery toSelection(Peer item) {
        // Selects by _id when the peer's id is positive, otherwise by screen and network.
        return new PeerQuery(item);
    }

    public PeerQueryFactory() {
        this(new PeerDataMapper());
    }

    public PeerQueryFactory(ItemMapper<Peer, PeerCursor> itemMapper) {
        super(itemMapper);
    }
}
