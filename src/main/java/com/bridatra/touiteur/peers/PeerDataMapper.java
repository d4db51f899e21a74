/*
 * Converts a Peer into column values, and a cursor row back into an immutable PeerValue.
 */
package com.bridatra.touiteur.peers;

import android.content.ContentValues;

import com.bridatra.touiteur.database.ItemMapper;

public final class PeerDataMapper implements ItemMapper<Peer, PeerCursor> {
    @Override
    public ContentValues toValues(Peer item, boolean baseItemOnly) {
        // The item serves as both identity and profile.
        return new PeerValuesBuilder(item, item, baseItemOnly).getValues();
    }

    @Override
    public Peer fromCursor(PeerCursor row) {
        // Copies the row's values, so the result stays valid after the cursor moves.
        return new PeerValue.PeerBuilder(row).build();
    }
}
