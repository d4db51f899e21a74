/*
 * Converts between session rows and whole SessionModel objects for the model-based data sources.
 */
package com.bridatra.touiteur.session;

import android.content.ContentValues;
import android.support.annotation.NonNull;

import com.bridatra.touiteur.base.DatabaseSerializer;

public class SessionDatabaseSerializer implements DatabaseSerializer<SessionModel, SessionCursor> {
    @NonNull
    @Override
    public SessionModel getValueFromCursor(SessionCursor cursor) {
        // Copies the cursor's current row into an immutable SessionImpl, so the result no longer
        // depends on the cursor position.
        return new SessionImpl.Builder(cursor).build();
    }

    @NonNull
    @Override
    public ContentValues getContentValuesFromData(@NonNull SessionModel data, boolean forUpdate) {
        // The model is passed as both key and value; with forUpdate set, the key column is
        // omitted.
        return new SessionContentValues(data, data, forUpdate).values();
    }
}
