/*
 * Reads the current row of a DM task query as a queue entry. Each getter pulls one column by name
 * through the caching parent cursor, so the values follow the cursor as it moves.
 */
package com.bridatra.touiteur.loaders.dmbgloader;

import android.database.Cursor;

import com.bridatra.touiteur.database.ColumnCachingCursor;

public final class DMCursor extends ColumnCachingCursor implements DMQueueEntry {

    public DMCursor(Cursor cursor) {
        super(cursor);
    }

    @Override
    public final long getId() {
        return getLongValue(DMsColumns._ID);
    }

    @Override
    public final void setStatus(DMQueueItem.TaskStatus status) {
    }

    @Override
    public final long getTimestamp() {
        return getLongValue(DMsColumns.TIMESTAMP);
    }

    @Override
    public final String getNextCursor() {
        return getStringValue(DMsColumns.NEXT_CURSOR);
    }

    @Override
    public final DMQueueItem.TaskStatus getStatus() {
        // Maps the stored integer back to its enum constant, and a number with no matching
        // constant yields null.
        return DMQueueItem.TaskStatus.fromValue(getIntegerValue(DMsColumns.STATE));
    }

    @Override
    public final void setNextCursor(String nextCursor) {
    }

    @Override
    public final String getAccount() {
        return getStringValue(DMsColumns.ACCOUNT);
    }
}
