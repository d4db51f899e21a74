/*
 * Lets a raw database cursor be read as a SessionModel. Each getter reads its column from the
 * cursor's current row, so the results change as the cursor moves.
 */
package com.bridatra.touiteur.session;

import android.database.Cursor;
import android.support.annotation.NonNull;

import com.bridatra.touiteur.base.AbstractCursor;

public class SessionCursor extends AbstractCursor implements SessionModel {
    public SessionCursor(Cursor cursor) {
        super(cursor);
    }

    @Override
    public long getId() {
        // _ID is ID_COLUMN here, so this reads the same column as getIdColumn, returned as a long.
        return getLongOrNull(SessionColumns._ID);
    }
    @Override
    public int getIdColumn() {
        return getIntegerOrNull(SessionColumns.ID_COLUMN);
    }
    @NonNull
    @Override
    public String getColblob() {
        String colblob = getStringOrNull(SessionColumns.COLBLOB);
        // A null COLBLOB fails here rather than escaping from a getter declared non-null.
        if (colblob == null) {
            throw new NullPointerException("The value of 'colblob' in the database was null, which is not allowed according to the model definition");
        }
        return colblob;
    }
}
