/*
 * Converts a peer_table row into an immutable PeerTableImpl by copying the cursor's current row.
 * Going the other way, it passes a model as both key and value to PeerTableContentValues, which
 * leaves out the key columns when update is true.
 */
package com.bridatra.touiteur.peertable;

import android.content.ContentValues;
import android.support.annotation.NonNull;

import com.bridatra.touiteur.base.DatabaseSerializer;

public class PeerTableDatabaseSerializer implements DatabaseSerializer<PeerTableModel, PeerTableCursor> {

    @NonNull
    @Override
    public PeerTableModel getValueFromCursor(PeerTableCursor cursor) {
        return new PeerTableImpl.Builder(cursor).build();
    }

    @NonNull
    @Override
    public ContentValues getContentValuesFromData(@NonNull PeerTableModel data, boolean update) {
        return new PeerTableContentValues(data, data, update).values();
    }
}
