/*
 * Converts session rows into separate key and value objects and back, for the key/value data
 * sources. It holds no state, so the single INSTANCE is shared and the private constructor blocks
 * other instances.
 */
package com.bridatra.touiteur.session;

import android.content.ContentValues;
import android.support.annotation.NonNull;

import com.bridatra.touiteur.base.MapDatabaseSerializer;

public class SessionMapDatabaseSerializer implements MapDatabaseSerializer<SessionKey, SessionValue, SessionCursor> {

    public static final SessionMapDatabaseSerializer INSTANCE = new SessionMapDatabaseSerializer();

    private SessionMapDatabaseSerializer() {

    }

    @NonNull
    @Override
    public SessionKey getKeyFromCursor(SessionCursor cursor) {
        // Reads only ID_COLUMN from the current row; COLBLOB is read separately by
        // getValueFromCursor.
        return new SessionKeyImpl.Builder(cursor).build();
    }

    @NonNull
    @Override
    public SessionValue getValueFromCursor(SessionCursor cursor) {
        return new SessionValueImpl.Builder(cursor).build();
    }

    @NonNull
    @Override
    public ContentValues getContentValuesFromData(@NonNull SessionKey key, @NonNull SessionValue value, boolean forUpdate) {
        // When forUpdate is true, the key column is left out of the values.
        return new SessionContentValues(key, value, forUpdate).values();
    }

}
