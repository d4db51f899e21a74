/*
 * Builds WHERE clauses for the DM task table, either by row id or by account restricted to waiting
 * tasks. Column names are qualified with the table name.
 */
package com.bridatra.touiteur.loaders.dmbgloader;

import com.bridatra.touiteur.database.IdListBase;

public final class DMsSelection extends IdListBase<DMsSelection> {

    public DMsSelection() {
    }

    public DMsSelection(long id) {
        whereIn(DMsColumns.CONTENT_URI.getLastPathSegment() + "." + DMsColumns._ID, boxed(new long[] {id}));
    }

    /**
     * Keeps the account's rows whose state is neither DONE nor IN_PROGRESS, so NEW tasks remain.
     */
    public DMsSelection(String account) {
        whereIn(DMsColumns.CONTENT_URI.getLastPathSegment() + "." + DMsColumns.ACCOUNT, account);
        and().withStatus(DMQueueItem.TaskStatus.DONE).and().withStatus(DMQueueItem.TaskStatus.IN_PROGRESS);
    }

    private DMsSelection withStatus(DMQueueItem.TaskStatus status){
        whereNotIn(DMsColumns.CONTENT_URI.getLastPathSegment() + "." + DMsColumns.STATE,
                boxed(new int[] {status.value}));
        return this;
    }
}
