/*
 * Gives an in-memory DM task that is created only through its nested builder. The builder can
 * start empty or copy any entry field by field, for example the current row of a DMCursor. Because
 * the builder implements the same interface, it can be read or adjusted like an entry. build()
 * then copies its fields into a new item.
 */
package com.bridatra.touiteur.loaders.dmbgloader;

public final class DMQueueItemImpl implements DMQueueEntry {

    private long taskId;

    private long timestamp;

    private String account;

    private String nextCursor;

    private TaskStatus status;

    @Override
    public final long getId() {
        return this.taskId;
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
    public final TaskStatus getStatus() {
        return this.status;
    }

    @Override
    public final String getAccount() {
        return this.account;
    }

    @Override
    public final void setStatus(TaskStatus status) {
        this.status = status;
    }

    @Override
    public final void setNextCursor(String nextCursor) {
        this.nextCursor = nextCursor;
    }

    /**
     * Takes the builder's values at the moment build() runs, so later changes to the builder do
     * not reach the item.
     */
    protected DMQueueItemImpl(DMQueueItemImpl.DMQueueItemBuilder builder) {
        this.taskId = builder.taskId;
        this.timestamp = builder.timestamp;
        this.account = builder.account;
        this.nextCursor = builder.nextCursor;
        this.status = builder.status;
    }

    public static final class DMQueueItemBuilder implements DMQueueEntry {

        /**
         * The fields are package-visible so the item constructor can read them directly.
         */
        long taskId;

        long timestamp;

        String account;

        String nextCursor;

        TaskStatus status;

        /**
         * Fields start at Java defaults: taskId is 0, and the strings and status are null.
         */
        public DMQueueItemBuilder() {
        }

        /**
         * Reads all five fields through the getters, so with a DMCursor each value comes from its
         * current row.
         */
        public DMQueueItemBuilder(DMQueueEntry item) {
            this.taskId = item.getId();
            this.timestamp = item.getTimestamp();
            this.account = item.getAccount();
            this.nextCursor = item.getNextCursor();
            this.status = item.getStatus();
        }

        public final DMQueueItemImpl build() {
            return new DMQueueItemImpl(this);
        }

        @Override
        public final long getId() {
            return this.taskId;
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
        public final TaskStatus getStatus() {
            return this.status;
        }

        @Override
        public final String getAccount() {
            return this.account;
        }

        @Override
        public final void setStatus(TaskStatus status) {
            this.status = status;
        }

        @Override
        public final void setNextCursor(String nextCursor) {
            this.nextCursor = nextCursor;
        }
    }
}
