/*
 * Builds the column values for one DM task row from a queue item. An insert writes every column,
 * while an update writes only the timestamp and state.
 */
package com.bridatra.touiteur.loaders.dmbgloader;

import com.bridatra.touiteur.database.RowValues;

public final class DMContentValues extends RowValues {

    public DMContentValues() {
    }

    public DMContentValues(long oldId, DMQueueItem data, boolean updateCase) {
        // On insert the id is written only when the item already has one, since -1 marks an
        // unsaved item whose key the database assigns.
        if (!updateCase && oldId != -1) {
            values.put(DMsColumns._ID, oldId);
        }
        if (!updateCase) {
            String value = data.getAccount();
            if (value == null) {
                throw new IllegalArgumentException("account must not be null");
            } else {
                values.put(DMsColumns.ACCOUNT, value);
            }
            value = data.getNextCursor();
            if (value == null) {
                // A missing cursor is stored as an empty string because the column is NOT NULL.
                value = "";
            }
            values.put(DMsColumns.NEXT_CURSOR, value);
        }
        values.put(DMsColumns.TIMESTAMP, data.getTimestamp());
        // The status must be set, because its integer value is read here.
        values.put(DMsColumns.STATE, data.getStatus().value);
    }
}
