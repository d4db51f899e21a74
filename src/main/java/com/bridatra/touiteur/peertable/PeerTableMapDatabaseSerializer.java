/*
 * Stateless converter that turns peer_table rows into separate key and value objects and back.
 * Reading copies the cursor's current row into a PeerTableKeyImpl and a PeerTableValueImpl, and
 * fails when screen or network is null. Writing merges key and value through
 * PeerTableContentValues, which skips the key columns when update is true.
 */
package com.bridatra.touiteur.peertable;

import android.content.ContentValues;
import android.support.annotation.NonNull;

import com.bridatra.touiteur.base.MapDatabaseSerializer;

public class PeerTableMapDatabaseSerializer implements MapDatabaseSerializer<PeerTableKey, PeerTableValue, PeerTableCursor> {
    /**
     * The private constructor makes this field the only instance; it holds no state, so sharing it
     * is harmless.
     */
    public static final PeerTableMapDatabaseSerializer INSTANCE = new PeerTableMapDatabaseSerializer();

    private PeerTableMapDatabaseSerializer() {
    }

    @NonNull
    @Override
    public PeerTableKey getKeyFromCursor(PeerTableCursor cursor) {
        return new PeerTableKeyImpl.Builder(cursor).build();
    }

    @NonNull
    @Override
    public PeerTableValue getValueFromCursor(PeerTableCursor cursor) {
        return new PeerTableValueImpl.Builder(cursor).build();
    }

    @NonNull
    @Override
    public ContentValues getContentValuesFromData(@NonNull PeerTableKey key, @NonNull PeerTableValue value, boolean update) {
        return new PeerTableContentValues(key, value, update).values();
    }
}
