/*
 * Holds a DM task built from raw field values. DMDatabase.loadTasks creates these from rows, and
 * DMDatabase.save can write them back.
 */
package com.bridatra.touiteur.loaders.dmbgloader;

public final class DMQueueRecord implements DMQueueEntry {
    long timestamp;
    String account;
    String nextCursor;
    DMQueueItem.TaskStatus status;
    /**
     * -1 marks a record that is not yet in the database, so DMDatabase.save inserts it. loadTasks
     * overwrites this field with the row id.
     */
    long taskId = -1L;

    public DMQueueRecord(long timestamp, String account, String nextCursor, DMQueueItem.TaskStatus status) {
        super();
        this.timestamp = timestamp;
        this.account = account;
        this.nextCursor = nextCursor;
        this.status = status;
    }

    @Override
    public final long getTimestamp() {
        return this.timestamp;
    }

    @Override
    public final String getNextCursor() {
        return this.nextCursor;
    }

    @Override
    public final DMQueueItem.TaskStatus getStatus() {
        return this.status;
    }

    @Override
    public final String getAccount() {
        return this.account;
    }

    @Override
    public final void setStatus(DMQueueItem.TaskStatus status) {
        this.status = status;
    }

    @Override
    public final void setNextCursor(String nextCursor) {
        this.nextCursor = nextCursor;
    }

    @Override
    public final long getId() {
        return this.taskId;
    }
}
